/*
 * Turns a speech-understanding JSON result into home events and hands them to a caller-supplied
 * callback. handleUnderstandResult parses the text with Gson and checks each slot on its own.
 * Every filled slot goes to a builder that returns an EventZion or a FoodContent, and these are
 * collected into one list. A meal slot instead goes to a server upload, and the server's reply is
 * delivered later in a second callback. The builders share some helpers: getLongFromTTime turns
 * spoken date fields into epoch milliseconds, the parseDigit chain reads Arabic or Chinese
 * numerals, and switch mappers turn words into codes.
 */
package com.elvarix.act.help;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.ValueUnit;
import com.elvarix.model.db.ZionUnit;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnderstandHelper {
    
	/**
	 * Receives the original text and a list of events. handleUnderstandResult calls it once before
	 * returning, and the meal upload may call it once more later from the network callback with a
	 * single Meal.
	 */
	public interface IAddVoiceEvent{
		void addEvent(String jsonStr, List<HomeEvent> homeEventList);
	}
	
    /**
     * Results reach the caller only through iAddEvent. The return value is null on every path, so
     * callers must not use it.
     */
    public static List<HomeEvent> handleUnderstandResult(final String txt, final IAddVoiceEvent iAddEvent){

        final List<HomeEvent> eventList = new LinkedList<HomeEvent>();

        // A null semantic means nothing was understood. In that case the raw text is logged and a
        // long toast asks the user to phrase the request like the shown examples.
        TUnderstandResult result = new Gson().fromJson(txt, TUnderstandResult.class);
        if (result.semantic == null){
            Log.d("tg", result.text);
            UiHelper.toastLong(Config.getApplicationContext(), "请您按照上面所示的例子来说");
        } else {
            // Each slot is checked independently, so one utterance can produce several events.
            // They are appended in the order of the checks below.
            TSlots slots = result.semantic.slots;

            //XUETANG
            if(slots.xuetang != null){
                eventList.add(getEventZionFromTXuetang(slots.xuetang));
            }

            //XUEYA
            if(slots.xueya != null) {
                eventList.add(getEventZionFromTXueya(slots.xueya));

            }

            //XUEHONG
            if(slots.xuehongdanbai != null) {
                eventList.add(getEventZionFromTXuehong(slots.xuehongdanbai));

            }

            //FUYAO
            if(slots.fuyao != null) {
                eventList.add(getEventZionFromTMedicine(slots.fuyao));

            }

            //INSULIN
            if(slots.insulin != null) {
                eventList.add(getEventZionFromTInsulin(slots.insulin));

            }

            //YINSHI
            if(slots.yinshi != null) {
                FoodContent foodContent = getFoodContentFromTFood(slots.yinshi);
                eventList.add(foodContent);

                Log.d("tg", new Gson().toJson(foodContent));

            }
            
            //Meal
            if(slots.meal != null) {
            	
                // The meal is converted to TMealStructure and becomes the request's content. The
                // envelope carries type 112 with the version, pid, token, device name and user id
                // from Config and DuidUtil.
                final TMealStructure tms = getTMealStructureFromTmeal(slots.meal);
                
            	JSONObject json = new JSONObject();
            	try {
					json.put("type", 112);
					json.put("version", Config.getVersion());
					json.put("pid", DuidUtil.getPid());
					json.put("token", Config.getToken());
					json.put("device", "android");
					json.put("user_duid", Config.getUid());
					
                
                    // Gson's output is parsed back into a JSONObject so that it nests as an
                    // object. Putting the raw Gson string would embed it as a quoted string.
                    JSONObject jsonTms = new JSONObject(new Gson().toJson(tms));
                    
                    
					json.put("content", jsonTms);
				} catch (JSONException e) {
					// A JSONException is only printed, and the request is still sent with whatever
					// fields were put before the failure.
					e.printStackTrace();
				}
            	
				// Ion posts the JSON string body and returns at once. The meal therefore arrives
				// after handleUnderstandResult has already delivered its list.
				Builders.Any.F f = Ion.with(Config.getApplicationContext())
						.load(Config.URL_UPLOAD_VOICEINPUT_MEAL_STRING).setStringBody(json.toString()); 
                
				// The meal is not built locally. Only the server's reply becomes the Meal. A
				// transport error (e != null) is shown as a toast, and in that case the meal
				// is not delivered.
				f.asJsonObject().setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if(e==null){
							// On a failed server result, the error description parsed from the
							// reply is shown as a toast.
							if(DataExchangeUtil.isResultSuccess(result.toString())){
		                        
		                        String contentText = result.getAsJsonObject("content").toString();
		                        Meal meal = new Gson().fromJson(contentText, Meal.class);
		                        meal.setEat_time(meal.eat_time);
		                        meal.uid = Config.getUid();
		                        // The meal's images are serialized to a JSON string, and that same
		                        // string is stored in both picFileUrls and thumbPicFiles.
		                        meal.picFileUrls = new Gson().toJson(meal.images);
		                        meal.thumbPicFiles = new Gson().toJson(meal.images);
		                        // The meal is wrapped in a one-element list and passed along with
		                        // the original text.
		                        iAddEvent.addEvent(txt, Collections.<HomeEvent>singletonList(meal));
		                        
							}else{
								UiHelper.toast(Config.getApplicationContext(), DataExchangeUtil.getError(result.toString()).description);
							}
						}else{
							UiHelper.toast(Config.getApplicationContext(), "当前网络服务问题，请稍候重试！");
						}
					}
				});
                
                
            }

            //SPORT
            if(slots.sport != null) {
                eventList.add(getEventZionFromTSport(slots.sport));

            }


            //HEIGHTWEIGHT
            if(slots.heightweight != null) {
                eventList.add(getEventZionFromTHeightWeight(slots.heightweight));

            }

            Log.d("tg", new Gson().toJson(eventList));
        }
        
        // The list goes to the callback on every path, including the empty list when nothing was
        // understood. When a meal slot is present, the meal follows alone in a second addEvent
        // from the upload callback.
        iAddEvent.addEvent(txt, eventList);
        
        return null;
    }


    /**
     * Starts from the current moment and overrides only the fields that were spoken. A null tt
     * returns now unchanged. Example: yesterday with hour "3" and pm 下午 gives the previous day at
     * 15:00:00.000. Whenever tt is non-null, the minute is reset to 0 or 30 even if no hour was
     * given. The relative-day offsets run before year, month and day, so an explicit day number
     * replaces them. Numeric fields go through Integer.parseInt, so non-digit text throws
     * NumberFormatException, and this method does not catch it.
     */
    private static long getLongFromTTime(TTime tt){
        Calendar cal = Calendar.getInstance();
        if(tt == null){
            return cal.getTimeInMillis();
        } else {
            if (tt.today != null){

            }

            if(tt.yesterday != null){
                cal.add(Calendar.DATE, -1);
            }

            if(tt.dayb4yesterday != null){
                cal.add(Calendar.DATE, -2);
            }

            if(tt.year != null){
                // A two-digit year is read as 2000 plus its value, so "19" becomes 2019. Other
                // lengths leave the year unchanged.
                if (tt.year.length() == 2){
                    cal.set(Calendar.YEAR, Integer.parseInt(tt.year) + 2000);
                } else if (tt.year.length() == 4){
                    cal.set(Calendar.YEAR, Integer.parseInt(tt.year));
                }
            }

            if (tt.month != null) {
                // Calendar months are zero-based, so a spoken "3" is set as index 2.
                cal.set(Calendar.MONTH, Integer.parseInt(tt.month) - 1);
            }

            if(tt.day != null){
                cal.set(Calendar.DATE, Integer.parseInt(tt.day));
            }

            if (tt.hour != null) {
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tt.hour));
            }

            if(tt.halfhour != null){
                cal.set(Calendar.MINUTE, 30);
            } else {
                cal.set(Calendar.MINUTE, 0);
            }

            if(tt.minute != null){
                // An explicit minute replaces the 0 or 30 chosen just above.
                cal.set(Calendar.MINUTE, Integer.parseInt(tt.minute));
            }

            
            // Seconds and milliseconds are cleared so that spoken times land on whole minutes.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            
            
            // The hour is applied a second time, after the pm shift. Only the exact words 下午 and 晚上 add
            // 12, and only to hours below 12, so "3" with 下午 gives 15. Any other pm word leaves
            // the hour as spoken.
            if(tt.hour!=null){
            	int t = Integer.parseInt(tt.hour);
            	if(t<12){
                    if(tt.pm != null){
                        if("下午".equals(tt.pm) || "晚上".equals(tt.pm)){
                        	t+=12;
                        }
                    }            		
            	}
            	
            	cal.set(Calendar.HOUR_OF_DAY, t);
            }

            return cal.getTimeInMillis();
        }
    }

    /**
     * A null feel, or any word not listed, gives "Fine". Each listed word also appears with a
     * trailing 的 as its own case, because a String switch matches only exact text.
     */
    private static Emotion getEmotionFromFeel(String feel){
        Emotion emotion = new Emotion();
        if(feel == null){
            emotion.status = "Fine";
        } else {
            switch(feel){
                case "挺好":
                case "很好":
                case "舒服":
                case "非常好":
                case "挺好的":
                case "很好的":
                case "舒服的":
                case "非常好的":
                    emotion.status = "Great";
                    break;
                case "不错":
                case "一般":
                case "还行":
                case "不错的":
                case "一般的":
                case "还行的":
                    emotion.status = "Fine";
                    break;
                case "不好":
                case "不适":
                case "糟糕":
                case "不好的":
                case "不适的":
                case "糟糕的":
                    emotion.status = "NotGood";
                    break;
                default:
                    emotion.status = "Fine";
                    break;
            }
        }

        return emotion;
    }

    // Maps the spoken measuring moment to a measure-time code; plain "before/after meal" is resolved by the time of day
    private static int getShijandianFrom(String shijiandian, long time){

        int res = 0;
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        
        // Only the hour, second and millisecond are set. The minute stays as in time, so for a
        // reading at 10:40 the anchor is 11:40 on the same day.
        Calendar cal_11 = Calendar.getInstance();
        cal_11.setTimeInMillis(time);
        cal_11.set(Calendar.HOUR_OF_DAY, 11);
		cal_11.set(Calendar.SECOND, 0);
		cal_11.set(Calendar.MILLISECOND, 0);
		
		long t11oclock = cal_11.getTimeInMillis();
		// The 15:00 anchor is the 11:00 anchor plus four hours, in milliseconds.
		long t15oclock = t11oclock+4*3600000;
        
        
        if(shijiandian.indexOf("空腹")>=0){
            res = 2;
        } else if(shijiandian.indexOf("睡前")>=0){
            res = 8;
        } else if(shijiandian.indexOf("夜间")>=0){
        	res = 9;
        } else if(shijiandian.indexOf("随机")>=0){
            res = 0;
        } else if(shijiandian.indexOf("早餐前")>=0 || shijiandian.indexOf("早饭前")>=0){
            res = 2;
        } else if(shijiandian.indexOf("早餐后")>=0 || shijiandian.indexOf("早饭后")>=0){
            res = 3;
        } else if(shijiandian.indexOf("午餐前")>=0 || shijiandian.indexOf("午饭前")>=0){
            res = 4;
        } else if(shijiandian.indexOf("午餐后")>=0 || shijiandian.indexOf("午饭后")>=0){
            res = 5;
        } else if(shijiandian.indexOf("晚餐前")>=0 || shijiandian.indexOf("晚饭前")>=0){
            res = 6;
        } else if(shijiandian.indexOf("晚餐后")>=0 || shijiandian.indexOf("晚饭后")>=0){
            res = 7;
        } else if(shijiandian.indexOf("餐前")>=0 || shijiandian.indexOf("饭前")>=0){
        	// Before a meal, a reading earlier than one hour before the anchor gives 2, earlier
        	// than 1.5 hours after it gives 4, and anything later gives 6. With the minute at
        	// zero, 9:00 gives 2, 12:00 gives 4 and 17:00 gives 6.
        	if(cal.getTimeInMillis()<t11oclock-1*3600000){
                res = 2;
        	}else if(cal.getTimeInMillis()<t11oclock+1.5*3600000){
                res = 4;
    		}else{
    			res = 6;
    		}
        } else if(shijiandian.indexOf("餐后")>=0 || shijiandian.indexOf("饭后")>=0){
    		// After a meal, a reading before the anchor plus one hour gives 3, before 16:30 gives
    		// 5, and anything later gives 7. With the minute at zero, 11:30 gives 3, 14:00 gives 5
    		// and 19:00 gives 7.
    		if(cal.getTimeInMillis()<t11oclock+1*3600000){
                res = 3;
    		}else if(cal.getTimeInMillis()<t15oclock+1.5*3600000){
    			res = 5;
    		}else{
            	res = 7;
    		}
        }
        return res;
    }

    /**
     * measure_time is derived from the spoken moment and the already-resolved time, so the time
     * must be computed first. The context is looked up from that code. The done time and the due
     * time are the same instant, because the event records something that has already happened.
     */
    private static EventZion getEventZionFromTXuetang(TXuetang xuetang){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 21;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;
        long time = getLongFromTTime(xuetang.time);
        content.measure_time = getShijandianFrom(xuetang.shijiandian, time);
        content.context = Plan_Detail.getOldContext(content.measure_time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);
        content.glycemicIndex = parseDigit(xuetang.value);
        event.content = content;
        content.emotion = getEmotionFromFeel(xuetang.feel);

        return event;
    }

    /**
     * Tries Float.parseFloat first, so "6.5" parses directly. If that fails, the Chinese numeral
     * parser is used, so "一百二十" becomes 120. A null input fails both paths, because parseWhole
     * calls replaceAll on it.
     */
    private static float parseDigit(String nums) {
    	float res = 0;
    	try {
			res = Float.parseFloat(nums);
		} catch (Exception e) {
			res = parseWhole(nums);
		}
		return res;
	}
	
	/**
	 * Maps digit characters to Arabic digits and parses the result. Null or empty text gives 0,
	 * which is how a missing tens or units part adds nothing. Any leftover non-digit character
	 * throws NumberFormatException.
	 */
	private static float parseGe(String num) {
		float res = 0;
		
		if (num != null && num.length() > 0) {
			String tempNum = replaceChNum(num);
			res = Float.parseFloat(tempNum);
		}
		
		return res;
	}

	/**
	 * A leading 十 means one ten, so "十五" gives 10 + 5 = 15. "三十五" gives 3 × 10 + 5 = 35, and "三十"
	 * gives 30 plus parseGe of an empty string, which is 30.
	 */
	private static float parseShi(String num) {
		float res = 0;
		if (num.indexOf("十") == 0) {
			res = parseGe(num.substring(num.indexOf("十") + "十".length())) + 10;
		} else if (num.indexOf("十") > 0) {
			res = 10 * parseGe(num.substring(0, num.indexOf("十")))
					+ parseGe(num.substring(num.indexOf("十") + "十".length()));
		} else {
			res = parseGe(num);
		}
		return res;
	}
	
	private static float parseBai(String num) {
		float res = 0;
		// 零 is removed first. "一百零五" therefore becomes "一百五" and gives 100 + 5 = 105. For the same
		// reason, "一百五" also gives 105.
		String temp = num.replaceAll("零", "");
		if (temp.indexOf("百") >= 0) {
			res = 100 * parseShi(temp.substring(0, temp.indexOf("百")))
					+ parseShi(temp.substring(temp.indexOf("百") + "百".length()));
		} else {
			res = parseShi(temp);
		}

		return res;
	}
	
	/**
	 * Same split as parseBai, one level higher: "两千三百" gives 1000 × 2 + parseBai("三百") = 2300.
	 */
	private static float parseQian(String num) {

		float res = 0;
		String temp = num.replaceAll("零", "");
		if (temp.indexOf("千") >= 0) {
			res = 1000 * parseBai(temp.substring(0, temp.indexOf("千")))
					+ parseBai(temp.substring(temp.indexOf("千") + "千".length()));
		} else {
			res = parseBai(temp);
		}

		return res;
	}

	/**
	 * The entry point of the numeral chain, which splits on 万 and then hands each side down a
	 * level. "一万二千" gives 10000 × 1 + parseQian("二千") = 12000.
	 */
	private static float parseWhole(String num) {
		float res = 0;
		String temp = num.replaceAll("零", "");
		if (temp.indexOf("万") >= 0) {
			res = 10000 * parseQian(temp.substring(0, temp.indexOf("万")))
					+ parseQian(temp.substring(temp.indexOf("万") + "万".length()));
		} else {
			res = parseQian(temp);
		}

		return res;
	}
	
    /**
     * Both pressures and the heart rate go through Integer.parseInt. Each must therefore be given
     * as Arabic digits: a Chinese numeral or a missing field throws.
     */
    private static EventZion getEventZionFromTXueya(TXueya xueya){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 22;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;
        long time = getLongFromTTime(xueya.time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);
        content.systolicPressure = Integer.parseInt(xueya.gaoya);
        content.diastolicPressure = Integer.parseInt(xueya.diya);
        content.heartRate = Integer.parseInt(xueya.xinlv);
        event.content = content;
        content.emotion = getEmotionFromFeel(xueya.feel);

        return event;
    }

    /**
     * HbA1c goes through parseDigit, so decimals such as "6.5" and Chinese numerals are both
     * accepted.
     */
    private static EventZion getEventZionFromTXuehong(TXuehong xuehong){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 23;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;
        long time = getLongFromTTime(xuehong.time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);
        content.HbA1c = parseDigit(xuehong.value);
        event.content = content;
        content.emotion = getEmotionFromFeel(xuehong.feel);

        return event;
    }

    /**
     * The amount is passed through replaceChNum before parseDigit. "两" becomes "2", which gives
     * 2.0, and "十二" becomes "十2", which parseShi reads as 12. The same value is stored as both the
     * taken amount and the planned amount.
     */
    private static MedicineDose getMDFromTmd(TMDose tmd){
        MedicineDose md = new MedicineDose();
        md.amountTaken = parseDigit(replaceChNum(tmd.amount));
        md.amount = parseDigit(replaceChNum(tmd.amount));
        md.name = tmd.name;
        return md;
    }
    
    /**
     * Up to five doses are collected in slot order, and null slots are skipped. If no dose is
     * present, the medicine list is empty.
     */
    private static EventZion getEventZionFromTMedicine(TMedicine fuyao){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 31;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;

        List<MedicineDose> mds = new LinkedList<MedicineDose>();
        if(fuyao.md0 != null){
            mds.add(getMDFromTmd(fuyao.md0));
        }
        if(fuyao.md1 != null){
            mds.add(getMDFromTmd(fuyao.md1));
        }
        if(fuyao.md2 != null){
            mds.add(getMDFromTmd(fuyao.md2));
        }
        if(fuyao.md3 != null){
            mds.add(getMDFromTmd(fuyao.md3));
        }
        if(fuyao.md4 != null){
            mds.add(getMDFromTmd(fuyao.md4));
        }

        content.medicine = mds;

        long time = getLongFromTTime(fuyao.time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);

        event.content = content;

        return event;
    }


    /**
     * Works like the medication builder, but with up to four dose slots.
     */
    private static EventZion getEventZionFromTInsulin(TInsulin insulin){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 32;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;

        long time = getLongFromTTime(insulin.time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);

        List<MedicineDose> mds = new LinkedList<MedicineDose>();
        if(insulin.ind0 != null){
            mds.add(getMDFromTmd(insulin.ind0));
        }
        if(insulin.ind1 != null){
            mds.add(getMDFromTmd(insulin.ind1));
        }
        if(insulin.ind2 != null){
            mds.add(getMDFromTmd(insulin.ind2));
        }
        if(insulin.ind3 != null){
            mds.add(getMDFromTmd(insulin.ind3));
        }

        content.medicine = mds;

        event.content = content;

        return event;
    }

    /**
     * An explicit type word wins over the time. An unlisted type keeps "3". Without a type, the
     * hour from time decides, which requires time.hour to be present. A pm word other than 下午 or
     * 晚上 leaves "3", and so does the case with neither a type nor a time.
     */
    private static String getFoodTypeFrom(TFoodBase yinshi){
        String res = "3";
        if(yinshi.type != null){
            switch(yinshi.type){
                case "早餐":
                case "早饭":
                    res = "0";
                    break;
                case "午餐":
                case "午饭":
                    res = "1";
                    break;
                case "晚餐":
                case "晚饭":
                    res = "2";
                    break;
                case "点心":
                    res = "3";
                    break;
                case "水果":
                    res = "4";
                    break;
            }
        } else if(yinshi.time != null){
            int t = Integer.parseInt(yinshi.time.hour);
            // Without a pm word, hours before 11 count as breakfast, hours before 15 as lunch and
            // later hours as dinner. With 下午 or 晚上, hours before 3
            // count as lunch and later hours as dinner.
            if(yinshi.time.pm == null){
                if(t < 11){
                    res = "0";
                } else if(t < 15){
                    res = "1";
                } else {
                    res = "2";
                }
            } else {

                if("下午".equals(yinshi.time.pm)||"晚上".equals(yinshi.time.pm)){
                    if(t < 3){
                        res = "1";
                    } else {
                        res = "2";
                    }
                }
            }
        }

        return res;
    }



    /**
     * Any word not listed gives 0, the same as the calorie words. A null meter throws, because a
     * String switch cannot take null.
     */
    private static int getUnitFromMeter(String meter){
        int res = 0;
        switch(meter){
            case "打卡":
            case "大卡":
            case "千卡":
                res = 0;
                break;
            case "交换份":
                res = 1;
                break;
        }

        return res;
    }


    /**
     * The uid is set from the device id, while patient_uid gets the user id. The eat time is
     * formatted through Utils.LongToString. The amount goes through parseDigit, so it may be
     * spoken in Chinese numerals.
     */
    private static FoodContent getFoodContentFromTFood(TFood yinshi){
        FoodContent foodContent = new FoodContent();
        foodContent.setUid(DuidUtil.getDuid());
        foodContent.setEat_time(Utils.LongToString(getLongFromTTime(yinshi.time)));
        foodContent.setName(yinshi.name);
        foodContent.setTypes(getFoodTypeFrom(yinshi));

        foodContent.setAmount(parseDigit(yinshi.value));
        foodContent.setUnit(getUnitFromMeter(yinshi.meter));
        foodContent.setPatient_uid(Config.getUid());

        return foodContent;
    }


    
    
    /**
     * The eat time is formatted as YYYYMMDDHHmmss. The meal type is picked by the same rules as
     * for single foods. Up to five food sets are kept in slot order.
     */
    private static TMealStructure getTMealStructureFromTmeal(TMeal meal){

        TMealStructure res = new TMealStructure();
        res.eat_time = TimeUtil.getYYYYMMDDHHmmss(getLongFromTTime(meal.time));
        res.type = getFoodTypeFrom(meal);

        List<TMealStructureSet> msSets = new LinkedList<TMealStructureSet>();
        if(meal.fs0 != null){
            msSets.add(getFromTMealSet(meal.fs0));
        }
        if(meal.fs1 != null){
            msSets.add(getFromTMealSet(meal.fs1));
        }
        if(meal.fs2 != null){
            msSets.add(getFromTMealSet(meal.fs2));
        }
        if(meal.fs3 != null){
            msSets.add(getFromTMealSet(meal.fs3));
        }
        if(meal.fs4 != null){
            msSets.add(getFromTMealSet(meal.fs4));
        }

        res.food = msSets;


        return res;
    }


    /**
     * Every food amount is given the universal amount unit from ZionUnit, whatever unit was
     * spoken.
     */
    private static TMealStructureSet getFromTMealSet(TMealSet tMealSet) {
        TMealStructureSet re = new TMealStructureSet();
        re.food_name = tMealSet.name;
        re.food_amount = new ValueUnit();
        re.food_amount.value = parseDigit(tMealSet.value);
        re.food_amount.unit = ZionUnit.getUniversalAmountUnit();

        return re;
    }


	/**
	 * Replaces only the digits one to nine and 两. 零, 十, 百, 千 and 万 are left in place for the
	 * numeral parsers. Each character is replaced independently, so "二十三" becomes "2十3".
	 */
	private static String replaceChNum(String s) {
		Log.d("tg", s);
		String r = s.replaceAll("一", "1").replaceAll("二", "2").replaceAll("两", "2")
				.replaceAll("三", "3").replaceAll("四", "4").replaceAll("五", "5")
				.replaceAll("六", "6").replaceAll("七", "7").replaceAll("八", "8")
				.replaceAll("九", "9");
		
		Log.d("tg", r);

		return r;
	}

	/**
	 * Returns minutes. Hours go through replaceChNum, so "两" is accepted there, while minutes must
	 * be Arabic digits. Example: hour "一" with halfhour gives 60 + 30 = 90. length must be
	 * non-null.
	 */
	private static int getLengthFrom(TSport_Length length) {
		int res = 0;
        if(length.hour != null){
            res += Integer.parseInt(replaceChNum(length.hour))*60;
        }
        if(length.halfhour != null){
            res += 30;
        }
        if(length.minute != null){
            res += Integer.parseInt(length.minute);
        }
		return res;
	}

	/**
	 * 轻度 gives 0, 中度 gives 1 and 重度 gives 2. Any other word gives 1. A null argument throws.
	 */
	private static int getIntencityFrom(String intencity) {
		int res = 1;
        switch(intencity){
            case "轻度":
                res = 0;
                break;
            case "中度":
                res = 1;
                break;
            case "重度":
                res = 2;
                break;
        }
		return res;
	}

    private static EventZion getEventZionFromTSport(TSport sport){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 40;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;
        long time = getLongFromTTime(sport.time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);

        // The sport start time is the same resolved instant as the done time and the due time.
        content.sport_time = time;
        content.sport_duration = getLengthFrom(sport.length);
        // The flags are checked in order, and a later set flag overrides an earlier one. If light
        // and heavy are both present, the result is 2. If no flag is set, sport_intencity keeps
        // its default.
        if(sport.light != null){
            content.sport_intencity = 0;
        }
        if(sport.neutral != null){
            content.sport_intencity = 1;
        }
        if(sport.heavy != null){
            content.sport_intencity = 2;
        }
        if(sport.other != null){
            content.sport_intencity = 1;
        }

        event.content = content;

        return event;
    }


    /**
     * The halfkg value is halved and added to kg. For example, halfkg "120" alone gives 60. If
     * both fields are missing, the result is 0.
     */
    private static float getWeightFromTWeight(TWeight weight){
        float t = 0;
        if(weight.halfkg != null){
            t += parseDigit(weight.halfkg)/2;
        }
        if(weight.kg != null){
            t += parseDigit(weight.kg);
        }
        return t;
    }

    /**
     * Sums m × 100, dm × 10 and cm. For example, "一", "7" and "5" give 175. Only the m field goes
     * through replaceChNum, so the other two need Arabic digits.
     */
    private static int getHeightFromTHeight(THeight height){
        int t = 0;
        if(height.m != null){
            t += Integer.parseInt(replaceChNum(height.m))*100;
        }
        if(height.dm != null){
            t += Integer.parseInt(height.dm)*10;
        }
        if(height.cm != null){
            t += Integer.parseInt(height.cm);
        }

        return t;
    }

    /**
     * weight must be non-null, because the weight helper reads its fields directly. height is
     * optional and keeps its default when it is missing.
     */
    private static EventZion getEventZionFromTHeightWeight(THeightWeight heightweight){
        EventZion event = new EventZion();
        event.isDeleted = false;
        event.type = 25;
        event.planId = "";
        event.uid = Config.getUid();
        event.duid = DuidUtil.getDuid();
        EventContent content = new EventContent();
        content.isDone = true;

        long time = getLongFromTTime(heightweight.time);
        content.setDoneTimeLong(time);
        content.setDueTimeLong(time);

        content.weight = getWeightFromTWeight(heightweight.weight);
        if(heightweight.height != null){
            content.height = getHeightFromTHeight(heightweight.height);
        }
        event.content = content;

        return event;
    }
}
