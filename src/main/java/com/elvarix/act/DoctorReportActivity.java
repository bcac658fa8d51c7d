/*
 * Shows the user's doctor reports fetched from the server, plus a row that leads to the
 * report-receive settings. Tapping a report opens its URL in WebViewActivity. initWidgets wires
 * the views and starts the pull. OnReceivedData parses the whole reply with Gson into
 * ResponseReport and refills, in place, the same list the adapter was built on. onPause clears
 * Config's new-report flag.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.frag.entity.MyReport;
import com.elvarix.act.frag.entity.ResponseReport;
import com.elvarix.adapter.ReportAdapter;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.ArrayList;
import java.util.List;

public class DoctorReportActivity extends BaseActivity implements OnReceivedDataFromHttpUtil{
    private ListView list_report=null;
    private ReportAdapter adapter=null;
    private List<MyReport> list=new ArrayList<MyReport>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_doctor_report);
        initHeader();
        initWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when a report or the settings screen is opened over this
        // one.
        Config.setDoesHaveNewReport(false);
    }

    private void initHeader() {
        setHeaderTitle("综合报告");
        showLeftButton("返回", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DoctorReportActivity.this.finish();
            }
        });
    }

    private void initWidgets() {
        View line_report_receive_setting = findViewById(R.id.line_report_receive_setting);
        line_report_receive_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoctorReportActivity.this,ReportReceiveSettingActivity.class);
                DoctorReportActivity.this.startActivity(intent);
            }
        });
        list_report = (ListView) findViewById(R.id.list_report);

        // The adapter holds this list object, so OnReceivedData must clear and refill it rather
        // than replace it.
        adapter=new ReportAdapter(this, list);
        list_report.setAdapter(adapter);
        list_report.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(DoctorReportActivity.this,WebViewActivity.class);
                // The list has no header or footer, so the click position indexes list directly.
                intent.putExtra("url", list.get(position).getUrl() );
                startActivity(intent);
            }
        });

        DataExchangeUtil.pullDoctorReportList(this);
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("kevin", "result \n" + result);

        // The whole reply is parsed before its success flag is checked.
        ResponseReport response = new Gson().fromJson(result, ResponseReport.class);

        if (response.isSuccess()) {
            list.clear();
            list.addAll(response.getContent() );
            adapter.notifyDataSetChanged();

            if (list == null || list.size() == 0) {

                Toast.makeText(this, "当前没有医生的报告，请您稍后再查。",Toast.LENGTH_LONG).show();
            }
            Log.d("kevin", "list \n" + list.size());
        } else {

            ErrorMessage error = DataExchangeUtil.getError(result);

            if (error != null) {
                // 404 shows the server's own text, and 10 means the account logged in elsewhere,
                // which logs out, opens login and closes this screen. Other codes show nothing.
                if (error.code == 404) {
                    UiHelper.toast(this, error.description);
                } else if (10 == error.code) {
                    UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                    Config.setLogoutStatus(DoctorReportActivity.this);
                    Config.gotoLogin(DoctorReportActivity.this);
                    finish();
                }
            }

        }
    }
}
