/*
 * Downloads sport report entries for a date range and stores them in the local event database. go
 * fixes the range, turns both ends into day-start date strings and sends the pull request with
 * this object as the receiver. The reply arrives in OnReceivedData, which hands it to handleResult
 * on an AsyncTask worker thread. handleResult turns each entry of the reply's content array into
 * an EventZion and saves or updates it by duid. A failed reply with error code 10 logs the user
 * out and opens LoginActivity.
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
import com.elvarix.model.db.EventZion;
import com.elvarix.model.interface_model.SportContent;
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

public class DownloadSportReportWork implements OnReceivedDataFromHttpUtil {

    /**
     * Used later by handleResult for database access, the toast and starting LoginActivity.
     */
    private Context mContext = null;
    private long from_time;
    private long to_time;
    private String pid;

    public DownloadSportReportWork(Context context) {
        this.mContext = context;
    }

    public void go(long timeFrom, long timeTo) {
        // A negative timeFrom means the date selected in Config, and a negative timeTo means one
        // day after the start. For example, timeFrom -1 gives from_time as the selected millis and
        // to_time as that plus 86,400,000 ms.
        from_time = timeFrom < 0? Config.getSelectedDate().getTimeInMillis():timeFrom;
        to_time = timeTo < 0? from_time+24*3600*1000:timeTo;
        Log.d("sport", "DownloadSportReportService from = " + from_time + " " + to_time);

        // Only the calendar day of each end is sent, with the time forced to 00:00:00 in the
        // device's default time zone, so a range from 10:30 one day to 10:30 the next is sent as
        // those two midnights.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(to_time);
        String dateTime = String.format("%4d-%02d-%02d 00:00:00",cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
        cal.setTimeInMillis(from_time);
        String dateFrom = String.format("%4d-%02d-%02d 00:00:00",cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
        pid = DuidUtil.getPid();
        DataExchangeUtil.pullSportReport(this, Config.getVersion(),pid,Config.getToken(),
                Config.getUid(),dateFrom,dateTime);
    }

    @Override
    public void OnReceivedData(final String result) {
        Log.d("sport", "DownloadSportReportService.OnReceivedData = "+result);
        // Parsing and database writes run on an AsyncTask background thread, not on the thread
        // that delivered the reply.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                handleResult(result);
                return null;
            }
        }.execute();

    }

    public void handleResult(String result){
        if (DataExchangeUtil.isResultSuccess(result)) {
            try {
                JSONObject object = new JSONObject(result);
                JSONArray json = object.getJSONArray("content");
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);
                    SportContent sr = new Gson().fromJson(obj.toString(), SportContent.class);
                    EventZion sportreport = Utils.FormEvenzionFromSportContent(sr);
                    Log.d("sport", new Gson().toJson(sportreport));
                    // A SQLException is caught for each entry, so one failed row does not stop the
                    // rest. A JSONException is caught outside the loop and drops every entry after
                    // the bad one.
                    try {
                        // Whether the duid already exists decides between saving a new event and
                        // updating the stored one.
                        boolean duidExists = Config.getDatabaseHelper(mContext).getEventZionDao().idExists(sportreport.duid);
                        if (!duidExists) {
                            //数据库中duid不存在，添加
                            AlarmUtil.saveEventToDB(sportreport,mContext);
                        } else{
                            AlarmUtil.updateEventToDB(sportreport,mContext);
                        }

                    } catch (SQLException exp) {
                        exp.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Only error code 10 triggers the forced logout, and any other error is ignored.
            if (DataExchangeUtil.getError(result).code == 10) {
                UiHelper.toast(mContext,"您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                Config.setLogoutStatus(mContext);
                Intent i = new Intent(mContext, LoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity, and
                // Android requires this flag to start an activity from a non-Activity context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        }
    }
}
