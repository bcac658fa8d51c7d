/*
 * Shows and edits the user's target ranges for health measurements: blood glucose, glycated
 * hemoglobin, blood pressure, BMI, blood lipids and urine creatinine. onCreate runs initData,
 * which fills the glucose goal list from RemindHelper and looks up the other goals in the
 * ExamineGoal table by uid and tag. It then runs initWidgets, which draws the glucose goals as
 * inflated rows and fills fixed layout rows for the rest. Tapping a row opens a two-field dialog;
 * a valid low/high pair updates the shown text, changes the goal, saves it locally and uploads it.
 * Server replies arrive in OnReceivedData, which acts only on errors.
 */
package com.elvarix.act;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class ManageTargetActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {

    /**
     * Goals read from the database in initData; each stays null when no row matches or a query
     * fails, and a null goal leaves its row text as the layout set it and makes its row's click do
     * nothing.
     */
    private ExamineGoal kongfu, canqian, canhou1, canhou, canhou3, xuehongdanbai, xueya,
            shousuoya, shuzhangya, maiyacha, xinlv, bmi, ganyousanzhi, gaozhidanbai,
            dizhidanbai, niaojigan, niaodanbai;

    private TextView mKongfuView, mCanqianView, mCanhou1View, mCanhouView, mCanhou3View,
            mXuehongdanbaiView,
            mShousuoyaView, mShuzhangyaView, mMaiyachaView, mXinlvView, mBMIView,
            mGanyousanzhiView, mGaozhidanbaiView, mDizhidanbaiView, mNiaojiganView;
    private LinearLayout mXuetangAreaView;

    /**
     * Glucose goals in display order; entries come straight from RemindHelper getters and may be
     * null, which initWidgets skips.
     */
    private List<ExamineGoal> mXuetangGoals = new LinkedList<>();

    /**
     * Sends every listed row id to doClickLine_inputRange; any other id falls through to the
     * default branch and is ignored.
     */
    private View.OnClickListener mLineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.line_kong_fu_xue_tang:
                case R.id.line_can_qian_xue_tang:
                case R.id.line_can_hou_xue_tang1:
                case R.id.line_can_hou_xue_tang:
                case R.id.line_can_hou_xue_tang3:
                case R.id.line_xue_hong_dan_bai:
                case R.id.line_shou_suo_ya:
                case R.id.line_shu_zhang_ya:
                case R.id.line_mai_ya_cha:
                case R.id.line_xin_lv:
                case R.id.line_bmi:
                case R.id.line_week_sport_time:
                case R.id.line_gan_you_san_zhi:
                case R.id.line_height_dan_bai:
                case R.id.line_low_dan_bai:
                case R.id.line_niao_ji_gan:
                case R.id.line_niao_dan_bai:
                    doClickLine_inputRange(v);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_manage_target);

        // initData must run before initWidgets, because the widgets read the goal fields and the
        // glucose list that initData fills.
        initData();
        initHeader();
        initWidgets();
    }

    private void initData() {
        // Prepares RemindHelper's ranges before its goal getters are read below; uploadGoal calls
        // it again after a goal changes.
        RemindHelper.initRange(this);
        try {
            // One builder is reused for every query, so each query is followed by reset() to clear
            // the previous where clause; without it the conditions would pile up. If the DAO or
            // any query throws SQLException, the catch only prints the trace and every goal not
            // yet assigned stays null.
            QueryBuilder<ExamineGoal, Integer> qb = Config.getDatabaseHelper(this).getExamineGoalDao().queryBuilder();

            mXuetangGoals.add(RemindHelper.getKongfuGoal());
            mXuetangGoals.add(RemindHelper.getCanqianGoal());
            mXuetangGoals.add(RemindHelper.getCanhou1HourGoal());
            mXuetangGoals.add(RemindHelper.getCanhouGoal());
            mXuetangGoals.add(RemindHelper.getCanhou3HourGoal());

            // Only female users get the three pregnancy glucose goals, inserted between the meal
            // goals and the bedtime and night goals; since list order is row order, this sets
            // where they appear.
            if (Config.getUserInfo().isFemale()) {
                //妊娠糖尿病
                mXuetangGoals.add(RemindHelper.getYunfuKongfuGoal());
                mXuetangGoals.add(RemindHelper.getYunfuCanhou1());
                mXuetangGoals.add(RemindHelper.getYunfuCanhou());

            }
            mXuetangGoals.add(RemindHelper.getShuiqian());
            mXuetangGoals.add(RemindHelper.getYejian());

            // queryForFirst gives the first row matching both conditions, or null when this uid
            // has none.
            xuehongdanbai = qb.where().eq("uid", Config.getUid()).and().eq("tag", "GlycatedHemoglobins").queryForFirst();
            qb.reset();

            // Matches any blood pressure row whatever its subtitle; the next three queries narrow
            // to systolic, diastolic and pulse-pressure rows by subtitle.
            xueya = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "BloodPressure").queryForFirst();
            qb.reset();

            shousuoya = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "BloodPressure")
                    .and().eq("subtitle", "收缩压").queryForFirst();

            qb.reset();

            shuzhangya = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "BloodPressure")
                    .and().eq("subtitle", "舒张压").queryForFirst();

            qb.reset();

            maiyacha = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "BloodPressure")
                    .and().eq("subtitle", "脉压差").queryForFirst();

            qb.reset();

            xinlv = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "HeartRate").queryForFirst();

            qb.reset();

            // Gson serialises a null goal as the text null, so the log also shows when no heart
            // rate row was found.
            Log.d("goal", new Gson().toJson(xinlv));

            bmi = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "BMI").queryForFirst();

            Log.d("goal", new Gson().toJson(bmi));

            qb.reset();

            ganyousanzhi = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "Triglycerides").queryForFirst();
            qb.reset();

            gaozhidanbai = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "HDL")
                    .queryForFirst();
            qb.reset();

            dizhidanbai = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "LDL")
                    .queryForFirst();
            qb.reset();

            niaojigan = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "UCr")
                    .queryForFirst();
            qb.reset();

            niaodanbai = qb.where().eq("uid", Config.getUid())
                    .and().eq("tag", "MAU")
                    .queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        setHeaderTitle("管理目标");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWidgets() {
        // Every row's listener is cleared first; heart rate, weekly sport time and urine albumin
        // rows get no listener again and are hidden just below, so only the remaining rows become
        // clickable.
        int[] lineIds = {R.id.line_kong_fu_xue_tang,
                R.id.line_can_qian_xue_tang,
                R.id.line_can_hou_xue_tang1,
                R.id.line_can_hou_xue_tang, R.id.line_can_hou_xue_tang3,
                R.id.line_xue_hong_dan_bai, R.id.line_shou_suo_ya,
                R.id.line_shu_zhang_ya, R.id.line_mai_ya_cha,
                R.id.line_xin_lv, R.id.line_bmi,
                R.id.line_week_sport_time, R.id.line_gan_you_san_zhi,
                R.id.line_height_dan_bai, R.id.line_low_dan_bai,
                R.id.line_niao_ji_gan, R.id.line_niao_dan_bai};
        for (int id : lineIds) {
            findViewById(id).setOnClickListener(null);
        }

        findViewById(R.id.line_xin_lv).setVisibility(View.GONE);
        findViewById(R.id.line_week_sport_time).setVisibility(View.GONE);
        findViewById(R.id.line_niao_dan_bai).setVisibility(View.GONE);

        mXuetangAreaView = (LinearLayout) findViewById(R.id.xuetang_area);
        mKongfuView = (TextView) findViewById(R.id.tv_kongfuxuetang_value);
        mCanqianView = (TextView) findViewById(R.id.tv_canqianxuetang_value);
        mCanhou1View = (TextView) findViewById(R.id.tv_canhouxuetang1_value);
        mCanhouView = (TextView) findViewById(R.id.tv_canhouxuetang_value);
        mCanhou3View = (TextView) findViewById(R.id.tv_canhouxuetang3_value);
        mXuehongdanbaiView = (TextView) findViewById(R.id.tv_xuehongdanbai_value);
        mShousuoyaView = (TextView) findViewById(R.id.tv_shousuoya_value);
        mShuzhangyaView = (TextView) findViewById(R.id.tv_shuzhangya_value);
        mMaiyachaView = (TextView) findViewById(R.id.tv_maiyacha_value);
        mXinlvView = (TextView) findViewById(R.id.tv_xinlv_value);
        mBMIView = (TextView) findViewById(R.id.tv_bmi_value);
        mGanyousanzhiView = (TextView) findViewById(R.id.tv_ganyousanzhi_value);
        mGaozhidanbaiView = (TextView) findViewById(R.id.tv_gaozhidanbai_value);
        mDizhidanbaiView = (TextView) findViewById(R.id.tv_dizhidanbai_value);
        mNiaojiganView = (TextView) findViewById(R.id.tv_niaojigan_value);

        // The five fixed glucose rows are hidden; glucose goals are shown instead by the rows
        // inflated into xuetang_area below.
        findViewById(R.id.line_kong_fu_xue_tang).setVisibility(View.GONE);
        findViewById(R.id.line_can_qian_xue_tang).setVisibility(View.GONE);
        findViewById(R.id.line_can_hou_xue_tang1).setVisibility(View.GONE);
        findViewById(R.id.line_can_hou_xue_tang).setVisibility(View.GONE);
        findViewById(R.id.line_can_hou_xue_tang3).setVisibility(View.GONE);

        // blood glucose goals are shown as inflated rows, each followed by a divider
        for (int i = 0; i < mXuetangGoals.size(); i++) {
            // A null goal adds neither a row nor a divider, so no empty row or doubled line
            // appears.
            if (mXuetangGoals.get(i) != null) {
                View view = getLayoutInflater().inflate(R.layout.item_goal, null);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);

                TextView titleView = view.findViewById(R.id.goal_title);
                TextView valueView = view.findViewById(R.id.goal_value);
                titleView.setText(mXuetangGoals.get(i).subtitle);
                // Shown as low~high with no spaces, for example 4.4~7.0.
                valueView.setText(mXuetangGoals.get(i).lowest_value + "~" + mXuetangGoals.get(i).highest_value);
                // Each inflated row uses type 1, so its dialog shows decimals, and an accepted
                // edit writes back into that row's own value view.
                view.setOnClickListener(getClickListener("请设置" + mXuetangGoals.get(i).subtitle + "目标值", mXuetangGoals.get(i), valueView, 1));
                mXuetangAreaView.addView(view);
                View line = new View(this);
                line.setBackgroundColor(Color.parseColor("#e5e5e5"));
                // The divider is one pixel high and as wide as the area.
                line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                mXuetangAreaView.addView(line);
            }
        }

        if (kongfu != null) {
            mKongfuView.setText(kongfu.lowest_value + "~" + kongfu.highest_value);
        }
        if (canqian != null) {
            mCanqianView.setText(canqian.lowest_value + "~" + canqian.highest_value);
        }
        if (canhou1 != null) {
            mCanhou1View.setText(canhou1.lowest_value + "~" + canhou1.highest_value);
        }
        if (canhou != null) {
            mCanhouView.setText(canhou.lowest_value + "~" + canhou.highest_value);
        }
        if (canhou3 != null) {
            mCanhou3View.setText(canhou3.lowest_value + "~" + canhou3.highest_value);
        }
        if (xuehongdanbai != null) {
            mXuehongdanbaiView.setText(xuehongdanbai.lowest_value + "~" + xuehongdanbai.highest_value);
        }
        // A generic blood pressure row writes its highest value as systolic and its lowest as
        // diastolic; when subtitle-specific rows exist, the blocks below overwrite these same
        // views, so this order lets the specific ranges win.
        if (xueya != null) {
            mShousuoyaView.setText(xueya.highest_value + "");
            mShuzhangyaView.setText(xueya.lowest_value + "");
        }
        if (shousuoya != null) {
            // intValue drops the fraction, so a stored 139.9 shows as 139.
            mShousuoyaView.setText(shousuoya.lowest_value.intValue() + "~" + shousuoya.highest_value.intValue());
        }
        if (shuzhangya != null) {
            mShuzhangyaView.setText(shuzhangya.lowest_value.intValue() + "~" + shuzhangya.highest_value.intValue());
        }
        if (maiyacha != null) {
            mMaiyachaView.setText(maiyacha.lowest_value.intValue() + "~" + maiyacha.highest_value.intValue());
        }
        if (bmi != null) {
            mBMIView.setText(bmi.lowest_value + "~" + bmi.highest_value);
        }
        if (ganyousanzhi != null) {
            mGanyousanzhiView.setText(ganyousanzhi.lowest_value + "~" + ganyousanzhi.highest_value);
        } else {
            Log.d("goal", "无甘油三酯");
        }
        if (gaozhidanbai != null) {
            mGaozhidanbaiView.setText(gaozhidanbai.lowest_value + "~" + gaozhidanbai.highest_value);
        }
        if (dizhidanbai != null) {
            mDizhidanbaiView.setText(dizhidanbai.lowest_value + "~" + dizhidanbai.highest_value);
        }
        if (niaojigan != null) {
            mNiaojiganView.setText(niaojigan.lowest_value + "~" + niaojigan.highest_value);
        }

        // Type 1 rows edit decimal values; the three blood pressure rows below use type 0 and edit
        // whole numbers.
        findViewById(R.id.line_kong_fu_xue_tang).setOnClickListener(
                getClickListener("请输入空腹血糖范围：", kongfu, mKongfuView, 1));//空腹
        findViewById(R.id.line_can_qian_xue_tang).setOnClickListener(
                getClickListener("请输入餐前血糖范围：", canqian, mCanqianView, 1));//餐前
        findViewById(R.id.line_can_hou_xue_tang1).setOnClickListener(
                getClickListener("请输入餐后一小时血糖范围：", canhou1, mCanhou1View, 1));//餐后1Hour
        findViewById(R.id.line_can_hou_xue_tang).setOnClickListener(
                getClickListener("请输入餐后二小时血糖范围：", canhou, mCanhouView, 1)); //餐后2Hour
        findViewById(R.id.line_can_hou_xue_tang3).setOnClickListener(
                getClickListener("请输入餐后三小时血糖范围：", canhou3, mCanhou3View, 1)); //餐后3Hour
        findViewById(R.id.line_xue_hong_dan_bai).setOnClickListener(
                getClickListener("请输入糖化血红蛋白范围：", xuehongdanbai, mXuehongdanbaiView, 1)); //糖化血红蛋白
        findViewById(R.id.line_shou_suo_ya).setOnClickListener(
                getClickListener("请输入收缩压(高压)范围：", shousuoya, mShousuoyaView, 0));//收缩压
        findViewById(R.id.line_shu_zhang_ya).setOnClickListener(
                getClickListener("请输入舒张压(低压)范围：", shuzhangya, mShuzhangyaView, 0)); //舒张压
        findViewById(R.id.line_mai_ya_cha).setOnClickListener(
                getClickListener("请输入脉压差(高压-低压)范围：", maiyacha, mMaiyachaView, 0));//脉压差
        findViewById(R.id.line_bmi).setOnClickListener(
                getClickListener("请输入BMI范围：", bmi, mBMIView, 1));
        findViewById(R.id.line_gan_you_san_zhi).setOnClickListener(
                getClickListener("请输入甘油三酯范围：", ganyousanzhi, mGanyousanzhiView, 1)); //甘油三酯
        findViewById(R.id.line_height_dan_bai).setOnClickListener(
                getClickListener("请输入高密度脂蛋白范围：", gaozhidanbai, mGaozhidanbaiView, 1));//高密度
        findViewById(R.id.line_low_dan_bai).setOnClickListener(
                getClickListener("请输入低密度脂蛋白范围：", dizhidanbai, mDizhidanbaiView, 1));
        findViewById(R.id.line_niao_ji_gan).setOnClickListener(
                getClickListener("请输入尿肌酐范围：", niaojigan, mNiaojiganView, 1)); //尿肌酐
    }

    /**
     * Builds a click handler that derives pre-fill strings from the goal in the same way as
     * getClickListener, decimal for type 1 and whole numbers otherwise, and sets both fields'
     * backgrounds to the platform edit-text drawable.
     */
    private View.OnClickListener setValueClickListener(final ExamineGoal goal, final EditText etLeft,
                                                       final EditText etRight, final int type) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String leftText = "";
                String rightText = "";
                if (type == 1) {
                    leftText = goal.lowest_value.toString();
                } else {
                    leftText = goal.lowest_value.intValue() + "";
                }
                if (type == 1) {
                    rightText = goal.highest_value.toString();
                } else {
                    rightText = goal.highest_value.intValue() + "";
                }
                etLeft.setBackgroundResource(android.R.drawable.edit_text);
                etRight.setBackgroundResource(android.R.drawable.edit_text);
                etLeft.getText().toString();
                etRight.getText().toString();
            }
        };
    }

    /**
     * Returns a handler that opens a two-field dialog pre-filled from the goal, checks the entered
     * pair, and on success stores it in the goal, the view, the local database and the server.
     */
    private View.OnClickListener getClickListener(final String title, final ExamineGoal goal,
                                                  final TextView mTextView, final int type) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String leftText = "";
                String rightText = "";
                // No goal means nothing to edit, so the click is ignored before any dialog opens.
                if (goal == null) {
                    return;
                }
                // type 1 shows decimal values, otherwise whole numbers
                if (type == 1) {
                    // For example, a lowest value of 4.4 pre-fills as 4.4 with type 1, while 90.0
                    // with type 0 pre-fills as 90.
                    leftText = goal.lowest_value.toString();
                } else {
                    leftText = goal.lowest_value.intValue() + "";
                }
                if (type == 1) {
                    rightText = goal.highest_value.toString();
                } else {
                    rightText = goal.highest_value.intValue() + "";
                }
                // The type is also passed to the dialog as its last argument, alongside the two
                // pre-filled strings.
                UiHelper.showDoubleInputDialog(ManageTargetActivity.this, title, leftText,
                        rightText, new UiHelper.DialogCallback() {

                            @Override
                            public void onDialogDone(Object[] result) {
                                Lg.d("doClickLine_inputRange/" +
                                        result[0] + "/" +
                                        result[1]);
                                try {
                                    // Empty or non-numeric input throws NumberFormatException,
                                    // which is caught below; the goal and the view are then left
                                    // unchanged.
                                    float l = Float.parseFloat(result[0].toString());
                                    float h = Float.parseFloat(result[1].toString());
                                    // Only low greater than high is rejected; equal values such as
                                    // 5 and 5 are accepted.
                                    if (l > h) {
                                        UiHelper.toast(ManageTargetActivity.this, "低值不能大于高值！");
                                    } else {
                                        // Shows the text exactly as typed, spaced as 4.0 ~ 7.0,
                                        // unlike the unspaced form used when the screen opens.
                                        mTextView.setText(result[0] + " ~ " + result[1]);
                                        // The captured goal object is changed in place, so
                                        // reopening this row pre-fills the new values.
                                        goal.lowest_value = l;
                                        goal.highest_value = h;
                                        // Saves locally first, then uploads; both use the goal
                                        // already holding the new low and high values.
                                        AlarmUtil.saveOrUpdateExamineGoal(ManageTargetActivity.this, goal);
                                        uploadGoal(goal);
                                    }
                                } catch (NumberFormatException e) {
                                    UiHelper.toast(ManageTargetActivity.this, "请填写正确的数值");
                                }
                            }
                        }, type);
            }
        };
    }


    /**
     * Request id of the most recent goal upload, replaced on every upload.
     */
    String uploadGoalPid;

    private void uploadGoal(ExamineGoal goal) {
        // Each upload gets a fresh id from DuidUtil before the request is sent.
        uploadGoalPid = DuidUtil.getDuid();
        DataExchangeUtil.uploadDefaultValue(this, Config.getVersion(), uploadGoalPid, Config.getToken(),
                Config.getUid(), goal);
        // Refreshes RemindHelper's ranges so they reflect the goal just changed.
        RemindHelper.initRange(this);
    }


    private void doClickLine_inputRange(View view) {
        // Opens a dialog with a general title whose callback only logs the two entered values.
        UiHelper.showDoubleInputDialog(this, "请输入目标范围：", new UiHelper.DialogCallback() {

            @Override
            public void onDialogDone(Object[] result) {
                Lg.d("doClickLine_inputRange/" +
                        result[0] + "/" +
                        result[1]);
            }
        });
    }

    @Override
    public void OnReceivedData(String str) {
        String receive = str;

        Log.d("goal", "管理目标ManageTargetActivity。receive=" + receive);

        if (!DataExchangeUtil.isResultSuccess(receive)) {
            ErrorMessage error = DataExchangeUtil
                    .getError(receive);
            if (error != null) {
                // Code 404 shows the server's own description; code 10 forces a logout; any other
                // code, or a reply that yields no ErrorMessage, is dropped without notice.
                if (error.code == 404) {
                    UiHelper.toast(this, error.description);
                } else if (error.code == 10) {//登录冲突
                    UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");

                    // Logout status is set before opening the login screen, and finish then closes
                    // this screen so it does not stay behind.
                    Config.setLogoutStatus(this);
                    Config.gotoLogin(this);

                    finish();
                }

            }
        }


    }
}
