/*
 * Loads a user's reference ranges (ExamineGoal rows) from the ORMLite database into static fields,
 * then uses them to turn a recorded EventZion reading into an advice string. initRange must run
 * first: it fills every field for the current Config.getUid(). getRemind and
 * getXuetangGoalByTypeAndTimePoint read the fields directly, while the per-goal getters call
 * initRange again whenever their own field is still null. For blood glucose the range depends on
 * the measurement slot or context and on the user's diabetesType. Blood pressure checks systolic,
 * diastolic and their difference separately and joins the resulting messages.
 */
package com.elvarix.helper;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.config.Config;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.utils.Utils;

import java.sql.SQLException;

/**
 * 数据异常提醒类，判断事件数据是否超出正常范围，给出相应提醒语
 */
public class RemindHelper {
    /**
     * Each goal is a cached row whose lowest_value and highest_value bound a normal reading; a
     * field stays null when no row matches its query.
     */
    private static ExamineGoal kongfu;//空腹血糖
    private static ExamineGoal canqian;//餐前
    private static ExamineGoal canhou1;//餐后1小时
    private static ExamineGoal canhou;//餐后2小时
    private static ExamineGoal canhou3;//餐后3小时
    private static ExamineGoal yunfukonfu;//孕妇空腹
    private static ExamineGoal yunfuCanhou1;//孕妇餐后1小时
    private static ExamineGoal yunfuCanhou;//孕妇餐后2小时
    private static ExamineGoal shuiqian;//睡前
    private static ExamineGoal yejian;//夜间
    private static ExamineGoal xuehongdanbai;//糖化血红蛋白
    private static ExamineGoal xueya;//血压
    private static ExamineGoal shousuoya;//收缩压
    private static ExamineGoal shuzhangya;//舒张压
    private static ExamineGoal maiyacha;//脉压差
    private static ExamineGoal bmi;//bmi
    private static ExamineGoal ganyousanzhi;//甘油三酯
    private static ExamineGoal gaozhidanbai;//高密度脂蛋白
    private static ExamineGoal dizhidanbai;//低密度脂蛋白
    private static ExamineGoal niaojigan;//尿肌酐
    private static ExamineGoal niaodanbai;//尿蛋白
    private static Context mContext;
    public static float BMI_FAT=28;

    /**
     * Runs one query per goal, each filtered by the current uid and a tag, and for the
     * blood-glucose and blood-pressure components also by a subtitle literal. queryForFirst yields
     * the first match, or null if there is none. A second call reloads every field rather than
     * only the missing ones.
     */
    public static void initRange(Context context) {
        mContext = context;
        try {
            QueryBuilder<ExamineGoal, Integer> query_builder = Config
                    .getDatabaseHelper(context).getExamineGoalDao()
                    .queryBuilder();
            kongfu = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u7a7a\u8179")
                    .queryForFirst();
            // reset() returns the shared builder to its initial state before the next filter is
            // built, so nothing set up for the previous goal carries over into this query.
            query_builder.reset();
            canqian = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u9910\u524d")
                    .queryForFirst();

            query_builder.reset();
            canhou1 = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u9910\u540e\u4e00\u5c0f\u65f6")
                    .queryForFirst();

            query_builder.reset();
            canhou = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u9910\u540e\u4e24\u5c0f\u65f6")
                    .queryForFirst();

            query_builder.reset();
            canhou3 = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u9910\u540e\u4e09\u5c0f\u65f6")
                    .queryForFirst();

            query_builder.reset();
            yunfukonfu = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u5b55\u5987\u7a7a\u8179")
                    .queryForFirst();

            query_builder.reset();
            yunfuCanhou1 = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u5b55\u5987\u9910\u540e\u4e00\u5c0f\u65f6")
                    .queryForFirst();


            query_builder.reset();
            yunfuCanhou = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u5b55\u5987\u9910\u540e\u4e24\u5c0f\u65f6")
                    .queryForFirst();

            query_builder.reset();
            shuiqian = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u7761\u524d")
                    .queryForFirst();

            query_builder.reset();
            yejian = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodGlucose").and()
                    .eq("subtitle", "\u591c\u95f4")
                    .queryForFirst();

            query_builder.reset();
            // From here the single-value measures are matched by uid and tag alone, so whichever
            // row the database returns first for that pair is cached.
            xuehongdanbai = query_builder.where().eq("uid", Config.getUid())
                    .and()
                    .eq("tag", "GlycatedHemoglobins")
                    .queryForFirst();

            query_builder.reset();
            // xueya has no subtitle filter, so it can be any BloodPressure row for the uid,
            // including one of the three subtitle rows loaded next.
            xueya = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodPressure")
                    .queryForFirst();

            query_builder.reset();
            shousuoya = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodPressure").and()
                    .eq("subtitle", "\u6536\u7f29\u538b")
                    .queryForFirst();

            query_builder.reset();
            shuzhangya = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodPressure").and()
                    .eq("subtitle", "\u8212\u5f20\u538b")
                    .queryForFirst();

            query_builder.reset();
            maiyacha = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BloodPressure").and()
                    .eq("subtitle", "\u8109\u538b\u5dee")
                    .queryForFirst();

            query_builder.reset();
            bmi = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "BMI").queryForFirst();

            query_builder.reset();
            ganyousanzhi = query_builder.where().eq("uid", Config.getUid())
                    .and()
                    .eq("tag", "Triglycerides")
                    .queryForFirst();

            query_builder.reset();
            gaozhidanbai = query_builder.where().eq("uid", Config.getUid())
                    .and()
                    .eq("tag", "HDL")
                    .queryForFirst();

            query_builder.reset();
            dizhidanbai = query_builder.where().eq("uid", Config.getUid())
                    .and()
                    .eq("tag", "LDL")
                    .queryForFirst();

            query_builder.reset();
            niaojigan = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "UCr").queryForFirst();

            query_builder.reset();
            niaodanbai = query_builder.where().eq("uid", Config.getUid()).and()
                    .eq("tag", "MAU").queryForFirst();


        } catch (SQLException e) {
            // On a database error the trace is printed and the fields not yet reached keep their
            // previous values, which may still be null.
            e.printStackTrace();

        }
    }

    /**
     * Picks the blood-glucose goal for a time slot. The yunfu goals are used only when
     * tangnianbingType is non-null and the user's diabetesType equals the fixed literal, ignoring
     * case; otherwise the regular goals apply. Fields are read without the lazy getters, so the
     * result is null if initRange has not loaded that row.
     */
    public static final ExamineGoal getXuetangGoalByTypeAndTimePoint(String tangnianbingType ,int shijiandian){
        ExamineGoal exGoal;
        if(tangnianbingType!=null&&Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
           // Slot 0 and slots 3, 5 and 7 give yunfuCanhou; slot 1 and slots 2, 4 and 6 give
           // yunfukonfu; any other slot, including 8 and 9, falls to yunfuCanhou.
           switch (shijiandian){
               case 0:
                   exGoal=yunfuCanhou;
                   break;
               case 1:
                   exGoal=yunfukonfu;
                   break;
               case 2:
               case 4:
               case 6:
                   exGoal=yunfukonfu;
                   break;
               case 3:
               case 5:
               case 7:
                   exGoal=yunfuCanhou;
                   break;
               default:
                   exGoal=yunfuCanhou;
                   break;
           }
        }else {
           // The same pattern applies, except that slots 2, 4 and 6 take canqian, and only slot 1
           // takes kongfu. For example, slot 8 returns shuiqian when it was loaded and canhou when
           // it is null, and an unknown slot such as 12 also gives canhou.
           switch (shijiandian){
               case 0:
                   exGoal=canhou;
                   break;
               case 1:
                   exGoal=kongfu;
                   break;
               case 2:
               case 4:
               case 6:
                   exGoal=canqian;
                   break;
               case 3:
               case 5:
               case 7:
                   exGoal=canhou;
                   break;
               case 8:
                   exGoal=shuiqian==null?  canhou:shuiqian;
                   break;
               case 9:
                   exGoal=yejian==null?  canhou:yejian;
                   break;
               default:
                   exGoal=canhou;
                   break;
           }
       }
        return exGoal;
    }
    /**
     * Returns the advice text for one reading. It returns null when nothing is out of range, when
     * no user info is loaded, and for any type other than 21, 22 or 23. Bounds are read straight
     * from the cached goals, so initRange must already have loaded the goals a branch uses, or
     * dereferencing a null goal throws.
     */
    public static String getRemind(EventZion event) {

        String remind = null;
        if (Config.getUserInfo() == null)
            return null;
        float h ;
        float l;
        switch (event.type) {
            case 21: // 血糖
                // Starts from canhou, or yunfuCanhou for the matching diabetesType, as the
                // fallback range. The branches below overwrite h and l only when a more specific
                // goal applies.
                if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                    h = yunfuCanhou.highest_value;
                    l = yunfuCanhou.lowest_value;
                }else {
                    h = canhou.highest_value;
                    l = canhou.lowest_value;
                }
               // Without a numeric measure_time, the textual context decides. Fasting and
               // BeforeBedtime are matched ignoring case, and any other context is split by
               // event.isBeforMeal() into the before-meal goal or the fallback goal.
               if (event.content.measure_time == null && event.content.context != null) {
                    if (event.content.context.equalsIgnoreCase("Fasting")) {
                        if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                            h = yunfukonfu.highest_value;
                            l = yunfukonfu.lowest_value;
                        }else {
                            h = kongfu.highest_value;
                            l = kongfu.lowest_value;
                        }
                    } else if (event.content.context.equalsIgnoreCase("BeforeBedtime")) {
                        // If shuiqian was not loaded, the fallback range from above stays in force
                        // instead of failing.
                        if (shuiqian != null) {
                            h = shuiqian.highest_value;
                            l = shuiqian.lowest_value;
                        }
                    } else {
                        if (event.isBeforMeal() ) {
                            if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                                h = yunfukonfu.highest_value;
                                l = yunfukonfu.lowest_value;
                            }else {
                                h = canqian.highest_value;
                                l = canqian.lowest_value;
                            }
                        } else {
                            if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                                h = yunfuCanhou.highest_value;
                                l =yunfuCanhou.lowest_value;
                            }else {
                                h = canhou.highest_value;
                                l = canhou.lowest_value;
                            }
                        }

                    }
                } else if (event.content.measure_time != null) {
                    // Numeric slots map much as in getXuetangGoalByTypeAndTimePoint. Here,
                    // however, slots 8 and 9 use shuiqian and yejian whatever the diabetesType,
                    // and a missing goal or an unknown slot keeps the fallback range.
                    switch (event.content.measure_time) {
                        case 0:
                            if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")) {
                                h = yunfuCanhou.highest_value;
                                l = yunfuCanhou.lowest_value;
                            } else {
                                h = canhou.highest_value;
                                l = canhou.lowest_value;
                            }
                            break;
                        case 1:
                            if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                                h = yunfukonfu.highest_value;
                                l = yunfukonfu.lowest_value;
                            }else {
                                h = kongfu.highest_value;
                                l = kongfu.lowest_value;
                            }
                            break;
                        case 2:
                        case 4:
                        case 6:
                            if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                                h = yunfukonfu.highest_value;
                                l = yunfukonfu.lowest_value;
                            }else {
                                h = canqian.highest_value;
                                l = canqian.lowest_value;
                            }
                            break;
                        case 3:
                        case 5:
                        case 7:
                            if (Config.getUserInfo().diabetesType != null && Config.getUserInfo().diabetesType.equalsIgnoreCase("\u598a\u5a20\u7cd6\u5c3f\u75c5")){
                                h = yunfuCanhou.highest_value;
                                l = yunfuCanhou.lowest_value;
                            }else {
                                h = canhou.highest_value;
                                l = canhou.lowest_value;
                            }
                            break;
                        case 8:
                            if (shuiqian != null) {
                                h = shuiqian.highest_value;
                                l = shuiqian.lowest_value;
                            }
                            break;
                        case 9:
                            if (yejian != null) {
                                h = yejian.highest_value;
                                l = yejian.lowest_value;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Both bounds are exclusive. With h = 10.0 and l = 4.4, a reading of 10.0 or 4.4
                // gives no reminder, 10.1 gives the high message and 4.3 the low one. A null
                // glycemicIndex leaves remind null.
                if (event.content.glycemicIndex != null
                        && event.content.glycemicIndex > h) {
                    remind = "\u60a8\u7684\u8840\u7cd6\u504f\u9ad8\uff0c\u8bf7\u9075\u7167\u533b\u751f\u533b\u5631\u6309\u65f6\u670d\u836f/\u6253\u80f0\u5c9b\u7d20\uff0c\u5408\u7406\u8c03\u6574\u996e\u98df\u53ca\u9002\u91cf\u8fd0\u52a8\u3002\u8bf7\u8fd1\u671f\u5bc6\u5207\u5173\u6ce8\u8840\u7cd6\u52a8\u6001\uff0c\u5982\u65e0\u6539\u5584\uff0c\u8bf7\u53ca\u65f6\u54a8\u8be2\u533b\u751f\uff0c\u8c03\u6574\u65b9\u6848\u3002";
                } else if (event.content.glycemicIndex != null
                        && event.content.glycemicIndex < l) {
                    remind = "\u60a8\u7684\u8840\u7cd6\u504f\u4f4e\uff0c\u8bf7\u53ca\u65f6\u8865\u5145\u7cd6\u5206\u6216\u9ad8\u70ed\u91cf\u98df\u7269\uff0c\u53e6\u8bf7\u591a\u76d1\u6d4b\u8840\u7cd6\uff0c\u7559\u610f\u662f\u5426\u7531\u4e8e\u836f\u7269\u6240\u5f15\u8d77\u7684\u8840\u7cd6\u504f\u4f4e\uff0c\u5982\u6301\u7eed\u4e0d\u9002\uff0c\u8bf7\u53ca\u65f6\u54a8\u8be2\u533b\u751f\uff0c\u8c03\u6574\u65b9\u6848\u3002";
                }

                break;
            case 22: // 血压
                // Every bound here comes from the three subtitle goals, so shousuoya, shuzhangya
                // and maiyacha must all be loaded before a type 22 event arrives.
                float shousuoya_l = shousuoya.lowest_value;
                float shousuoya_h = shousuoya.highest_value;
                float shuzhangya_l = shuzhangya.lowest_value;
                float shuzhangya_h = shuzhangya.highest_value;
                float maiyacha_l = maiyacha.lowest_value;
                float maiyacha_h = maiyacha.highest_value;
                // remind starts empty so that each failing check can append its own line; it is
                // set back to null below if nothing was appended.
                remind = "";
                Log.d("tg", shousuoya_l + " 收缩压="
                        + event.content.systolicPressure + " " + shousuoya_h + " "
                        + shuzhangya_l + " 舒张压="
                        + event.content.diastolicPressure+ " " + shuzhangya_h);
                // Systolic and diastolic are checked independently, so one reading can add up to
                // two lines here before the pulse-difference check.
                if (event.content.systolicPressure > shousuoya_h)
                    remind += "\u60a8\u7684\u8840\u538b\u3010\u6536\u7f29\u538b\uff08\u9ad8\u538b\uff09\u504f\u9ad8\u3011\uff0c\u8bf7\u9075\u7167\u533b\u751f\u533b\u5631\u6309\u65f6\u670d\u836f\uff0c\u5408\u7406\u8c03\u6574\u996e\u98df\u53ca\u9002\u91cf\u8fd0\u52a8\u3002\n";
                else if (event.content.systolicPressure < shousuoya_l)
                    remind += "\u60a8\u7684\u8840\u538b\u3010\u6536\u7f29\u538b\uff08\u9ad8\u538b\uff09\u504f\u4f4e\u3011\uff0c\u8fd1\u671f\u8bf7\u591a\u76d1\u6d4b\u8840\u538b\uff0c\u5982\u6301\u7eed\u4e0d\u9002\uff0c\n";
                if (event.content.diastolicPressure > shuzhangya_h)
                    remind += "\u60a8\u7684\u8840\u538b\u3010\u8212\u5f20\u538b\uff08\u4f4e\u538b\uff09\u504f\u9ad8\u3011\uff0c\u9075\u7167\u533b\u751f\u533b\u5631\u6309\u65f6\u670d\u836f\uff0c\u5408\u7406\u8c03\u6574\u996e\u98df\u53ca\u9002\u91cf\u8fd0\u52a8\u3002\n";
                else if (event.content.diastolicPressure < shuzhangya_l)
                    remind += "\u60a8\u7684\u8840\u538b\u3010\u8212\u5f20\u538b\uff08\u4f4e\u538b\uff09\u504f\u4f4e\u3011\uff0c\u8fd1\u671f\u8bf7\u591a\u76d1\u6d4b\u8840\u538b\uff0c\u5982\u6301\u7eed\u4e0d\u9002\uff0c\n";

                // The difference is derived from the same reading: 140 over 90 gives 50, which is
                // then compared with the maiyacha bounds.
                float yacha = event.content.systolicPressure
                        - event.content.diastolicPressure;
                // The high side is exclusive but the low side uses <=, so a difference exactly
                // equal to maiyacha_l already counts as low.
                if (yacha > maiyacha_h)
                    remind += "\u60a8\u7684\u8840\u538b\u3010\u8109\u538b\u5dee\uff08\u6536\u7f29\u538b-\u8212\u5f20\u538b\uff09\u504f\u9ad8\u3011\uff0c\u9075\u7167\u533b\u751f\u533b\u5631\u6309\u65f6\u670d\u836f\uff0c\u5408\u7406\u8c03\u6574\u996e\u98df\u53ca\u9002\u91cf\u8fd0\u52a8\u3002\n";
                else if (yacha <= maiyacha_l)
                    remind += "\u60a8\u7684\u8840\u538b\u3010\u8109\u538b\u5dee\uff08\u6536\u7f29\u538b-\u8212\u5f20\u538b\uff09\u3011\u504f\u4f4e\uff0c\u8fd1\u671f\u8bf7\u591a\u76d1\u6d4b\u8840\u538b\uff0c\u5982\u6301\u7eed\u4e0d\u9002\uff0c\n";
                // The closing sentence is appended once, after all the per-measure lines, and only
                // if at least one line was added. An all-normal reading therefore returns null,
                // not an empty string.
                if (remind.length() > 0)
                    remind += "\u8bf7\u8fd1\u671f\u5bc6\u5207\u5173\u6ce8\u8840\u538b\u52a8\u6001\uff0c\u5982\u65e0\u6539\u5584\uff0c\u8bf7\u53ca\u65f6\u54a8\u8be2\u533b\u751f\uff0c\u8c03\u6574\u65b9\u6848\u3002\n";
                else
                    remind = null;
                break;

            case 23: // 糖化血红蛋白
                h = xuehongdanbai.highest_value;
                l = xuehongdanbai.lowest_value;

                // Only a value above h produces text. A value below l or within range leaves
                // remind null.
                if (event.content.HbA1c > h) {
                    remind = "\u60a8\u7684\u7cd6\u5316\u8840\u7ea2\u86cb\u767d\u504f\u9ad8\uff0c\u8bf4\u660e\u60a890\u5929\u5185\u8840\u7cd6\u63a7\u5236\u4e0d\u7406\u60f3\uff0c\u8bf7\u53ca\u65f6\u54a8\u8be2\u533b\u751f\uff0c\u8c03\u6574\u63a7\u7cd6\u76ee\u6807\u548c\u6cbb\u7597\u65b9\u6848\u3002";
                } else if (event.content.HbA1c < l) {
                   remind = null;
                }
                break;

            // remind is never assigned in this branch, so BMI readings always return null from
            // this method.
            case 25: // BMI，不给出提醒
                h = bmi.highest_value;
                l = bmi.lowest_value;
                Utils.calBMI(event.content.weight, Config.getUserInfo().getHeight());

                break;
            default:
                break;
        }
        Log.d("event", "提醒=" + remind);
        return remind;
    }

    /**
     * Lazy accessor: when the field is null it reruns initRange with the application context,
     * which reloads every goal, not just this one. If the database still has no matching row, the
     * result is null and the next call queries again.
     */
    public static ExamineGoal getKongfuGoal() {

        if (kongfu == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return kongfu;
    }

    /**
     * Uses the same lazy reload as getKongfuGoal, keyed on canqian being null.
     */
    public static ExamineGoal getCanqianGoal() {

        if (canqian == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return canqian;
    }

    public static ExamineGoal getCanhou1HourGoal() {

        if (canhou1 == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return canhou1;
    }

    public static ExamineGoal getCanhouGoal() {

        if (canhou == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return canhou;
    }

    public static ExamineGoal getCanhou3HourGoal() {

        if (canhou3 == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return canhou3;
    }

    public static ExamineGoal getYunfuKongfuGoal() {

        if (yunfukonfu == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return yunfukonfu;
    }

    /**
     * Uses the same lazy reload; a reload triggered here also refreshes the regular glucose and
     * blood-pressure goals.
     */
    public static ExamineGoal getYunfuCanhou1() {
        if (yunfuCanhou1 == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return yunfuCanhou1;
    }

    public static ExamineGoal getYunfuCanhou() {
        if (yunfuCanhou == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return yunfuCanhou;
    }

    /**
     * Returns the shuiqian field, reloading all goals first if it is null.
     */
    public static ExamineGoal getShuiqian() {

        if (shuiqian == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return shuiqian;
    }

    public static ExamineGoal getYejian() {

        if (yejian == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return yejian;
    }

    /**
     * Returns the same field with the same reload as getShuiqian, so either accessor can be used.
     */
    public static ExamineGoal getShuiqianGoal() {

        if (shuiqian == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return shuiqian;
    }


    /**
     * Uses the same lazy reload for the systolic goal that getRemind's blood-pressure branch reads
     * directly.
     */
    public static ExamineGoal getShousuoyaGoal() {

        if (shousuoya == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return shousuoya;
    }

    public static ExamineGoal getShuzhangyaGoal() {

        if (shuzhangya == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return shuzhangya;
    }

    /**
     * Uses the same lazy reload for maiyacha, whose low bound getRemind compares inclusively.
     */
    public static ExamineGoal getMaiyachaGoal() {

        if (maiyacha == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return maiyacha;
    }

    public static ExamineGoal getXuehongdanbaiGoal() {

        if (xuehongdanbai == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return xuehongdanbai;
    }

    /**
     * Uses the same lazy reload for bmi, whose row is matched by tag alone.
     */
    public static ExamineGoal getBMIGoal() {

        if (bmi == null)
            RemindHelper.initRange(Config.getApplicationContext());

        return bmi;
    }

}
