/*
 * Pulls examination reports for a date range from the server and stores them locally. go() fixes
 * the range and sends the request with this object as the callback, and OnReceivedData passes the
 * response to handleResult on a background AsyncTask. Reports tagged GlycatedHemoglobins or Weight
 * become EventZion records, inserted or updated by duid. Every other tag becomes a CheckPicReport
 * keyed by unique_identifier, written only if no row with that key exists yet. A failed response
 * with error code 10 logs the user out and opens LoginActivity.
 */
package com.elvarix.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.interface_model.ExamineReportContent;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:触发下载体检图片报告
 */
public class DownloadExamineReportWork implements OnReceivedDataFromHttpUtil {

    /**
     * Used for toasts, database access and starting the login screen, so it must stay usable until
     * the background handling has finished.
     */
    private Context mContext = null;
    /**
     * Set in go() from DuidUtil and sent with the request.
     */
    private String pid;

    /**
     * Range bounds in epoch milliseconds, fixed by go() before the request is sent.
     */
    private long from_time;
    private long to_time;

    public DownloadExamineReportWork(Context context) {
        mContext = context;
    }

    public void go(long fromTime, long _toTime) {

        //然后获取时间段
        from_time = fromTime;
        to_time = _toTime;

        // A negative start falls back to the date selected in Config, so go(-1, -1) asks for that
        // date.
        if (from_time < 0) {
            from_time = Config.getSelectedDate().getTimeInMillis();
        }
        if (to_time < 0) {
            // The default end is exactly one day later, because 24*60*60*1000 = 86,400,000 ms; a
            // start of 1,000,000,000 gives an end of 1,086,400,000.
            to_time = from_time + 24 * 60 * 60 * 1000;
        }

        Log.d("examine", "download ExamineReportService.size() from = " + from_time + " " + to_time);

        Calendar calendar = Calendar.getInstance();
        // Both bounds are cut to a "yyyy-MM-dd 00:00:00" string in the device time zone, so any
        // time of day is dropped. Calendar months are zero-based, hence the +1. One Calendar is
        // reused, so the end string must be built before the Calendar is reset to from_time.
        calendar.setTimeInMillis(to_time);

        String _tStart = String.format("%4d-%02d-%02d 00:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.setTimeInMillis(from_time);
        String _fStart = String.format("%4d-%02d-%02d 00:00:00", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

        pid = DuidUtil.getPid();

        // handleResult treats only GlycatedHemoglobins and Weight specially; reports for every
        // other tag are stored as picture reports.
        String[] tags = {"GlycatedHemoglobins","Weight","BloodRoutine","UrineRoutine","LiverFunction","Electrocardiogram","Fundoscopy","Foot","MAU","NervousSystemEMG","BMD","B-neckVessels","Chest"};

        // The start string is passed before the end string, and the reply arrives through
        // OnReceivedData on this object.
        DataExchangeUtil.pullExaminReport(this,Config.getVersion(), pid, Config.getToken(), Config.getUid(), _fStart,_tStart,tags);
    }

    @Override
    public void OnReceivedData(final String result) {
        // Parsing and database writes run off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                handleResult(result);
                return null;
            }
        }.execute();
    }

    public void handleResult(String result) {
        // A JSONException, such as a missing tag, unique_identifier or examine_time key, abandons
        // the rest of the array, but items already stored stay stored.
        if (DataExchangeUtil.isResultSuccess(result)) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("content");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    Log.d("examine", "ExamineReport = " + jsonObject1.toString());
                    ExamineReportContent examineReportContent = new ExamineReportContent();
                    examineReportContent.unique_identifier = jsonObject1.getString("unique_identifier");
                    examineReportContent.uid = Config.getUid();
                    examineReportContent.tag = jsonObject1.getString("tag");
                    // float_result is optional; without it, data keeps whatever value a new
                    // ExamineReportContent starts with.
                    if (jsonObject1.has("float_result"))
                        examineReportContent.data = jsonObject1.getString("float_result");
                    // Image URLs are joined with a '#' after each one, so images a and b give
                    // "a#b#", and no images give "".
                    String picUrl = "";
                    if (jsonObject1.has("images")) {
                        JSONArray imageJSonArray = jsonObject1.getJSONArray("images");

                        for (int j = 0; j < imageJSonArray.length(); j++) {
                            JSONObject object = imageJSonArray.getJSONObject(j);
                            String url = object.getString("image_url");
                            picUrl += url + "#";
                        }
                    }
                    examineReportContent.examine_time = (jsonObject1.getString("examine_time"));

                    // The tag match ignores case, so "weight" also takes the event path.
                    if (examineReportContent.tag.equalsIgnoreCase("GlycatedHemoglobins") || examineReportContent.tag.equalsIgnoreCase("Weight"))
                    {
                        EventZion eventZion = Utils.FormEvenzionFromDataReportContent(examineReportContent);
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(eventZion);
                        Log.d("examine", jsonStr);
                        // 1、insert
                        // 或2、update
                        try {
                            // Existence is checked by the duid that
                            // Utils.FormEvenzionFromDataReportContent puts on the event; a found
                            // duid leads to an update instead of an insert.
                            if (!Config.getDatabaseHelper(mContext).getEventZionDao().idExists(eventZion.duid)) {
                                AlarmUtil.saveEventToDB(eventZion, mContext);
                            } else {
                                AlarmUtil.updateEventToDB(eventZion, mContext);
                            }
                        } catch (SQLException e) {
                            // A database error skips only this item, and the loop goes on.
                            e.printStackTrace();
                        }
                    }else {
                        try {
                            Log.d("examine", examineReportContent.tag + " 是否在数据库中" + Config.getDatabaseHelper(mContext).getCheckPicReportDao().queryForEq("unique_identifier", examineReportContent.unique_identifier));
                            // A report whose unique_identifier is already stored is never
                            // rewritten, so newer URLs or dates for it are not saved.
                            if (Config.getDatabaseHelper(mContext).getCheckPicReportDao().queryForEq("unique_identifier", examineReportContent.unique_identifier).size() <= 0) {
                                CheckPicReport checkPicReport = new CheckPicReport();
                                checkPicReport.uid = Config.getUid();
                                checkPicReport.unique_identifier = examineReportContent.unique_identifier;
                                checkPicReport.checkDate = examineReportContent.examine_time;
                                // checkName is a display name looked up from the tag.
                                checkPicReport.checkName = ExamineReportContent.getZhNameByTag(examineReportContent.tag);
                                checkPicReport.checkTag = examineReportContent.tag;
                                checkPicReport.picUrl = picUrl;
                                Log.d("examine", "图片格式的报告 = " + new Gson().toJson(checkPicReport));
                                Config.getDatabaseHelper(mContext).getCheckPicReportDao().createOrUpdate(checkPicReport);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Only error code 10 is acted on; other failures are dropped without notice.
            if (DataExchangeUtil.getError(result).code == 10) {

                UiHelper.toast(mContext, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                //退出登录的操作在这里执行
                Config.setLogoutStatus(mContext);
                Intent intent = new Intent(mContext, LoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

}
