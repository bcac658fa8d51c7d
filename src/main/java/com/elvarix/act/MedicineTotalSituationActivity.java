/*
 * Shows the discharge medicine list and lets the user edit and upload its notice text. initData
 * first takes the copy cached in Config and requests a fresh one from the server. When the reply
 * arrives it replaces mMedSituation, is saved back to Config, and the rows are redrawn. Replies to
 * the load and the notice upload are told apart by comparing their pid with the one stored when
 * each request was sent.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.socialize.utils.Log;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.MedicineSituation;
import com.elvarix.model.db.MedicineSituationItemMedi;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import org.json.JSONObject;

public class MedicineTotalSituationActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {

    private LinearLayout mMedicineSituationView = null;
    private EditText mNoticeView;
    private Button mEditView;

    /**
     * Ids of the two requests, compared in OnReceivedData to tell which one a reply answers.
     */
    private String mGetMedicineSituationPid = null;
    private String mUploadMedicineNoticePid = null;

    private MedicineSituation mMedSituation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_medicine_total_situation);
        initData();
        initHeader();
        initWidgets();
        // Runs after initWidgets, because it fills mMedicineSituationView and mNoticeView, which
        // initWidgets looks up.
        prepareMedicineSituation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initData() {
        // The request is sent before the cached value is read; the cached value is drawn in
        // onCreate and the reply redraws over it.
        mGetMedicineSituationPid = DuidUtil.getPid();
        DataExchangeUtil.pullMedicineTotalUsage(MedicineTotalSituationActivity.this, Config.getVersion(),
                mGetMedicineSituationPid, Config.getToken());
        mMedSituation = Config.getMedicineSituation();
    }

    /**
     * Clears existing rows first so that a redraw after the reply does not duplicate them. Only
     * the first leave_medicine_info entry is drawn, one row per medicine with generic name, trade
     * name, specification and usage.
     */
    private void prepareMedicineSituation() {
        mMedicineSituationView.removeAllViews();
        if (mMedSituation.isValid()) {
            MedicineSituationItemMedi unit;

            for (int i = 0; i < mMedSituation.leave_medicine_info.get(0).medicine.size(); i++) {
                unit = mMedSituation.leave_medicine_info.get(0).medicine.get(i);
                View view = View.inflate(MedicineTotalSituationActivity.this,
                        R.layout.item_medicine_situation, null);
                ((TextView) view.findViewById(R.id.item_medicine_situation_general_name)).setText(unit.generic_name);
                ((TextView) view.findViewById(R.id.item_medicine_situation_brand_name)).setText(unit.trade_name);
                ((TextView) view.findViewById(R.id.item_medicine_situation_specification)).setText(unit.specifications);
                ((TextView) view.findViewById(R.id.item_medicine_situation_usage)).setText(unit.usage);
                mMedicineSituationView.addView(view);
            }
            mNoticeView.setText(mMedSituation.notice);
        }
    }

    private void initHeader() {
        setHeaderTitle("出院带药单");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWidgets() {
        mMedicineSituationView = (LinearLayout) findViewById(R.id.medicine_situation_area);
        mNoticeView = (EditText) findViewById(R.id.medicine_situation_notice);
        mEditView = (Button) findViewById(R.id.medicine_situation_edit_notice);
        // Empty notices are not sent. The notice is set on the local object before the upload,
        // which is keyed by leave_medicine_records_id.
        mEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notice = mNoticeView.getText().toString();
                if (!TextUtils.isEmpty(notice) && mMedSituation.isValid()) {
                    mMedSituation.setNotice(notice);
                    mUploadMedicineNoticePid = DuidUtil.getPid();
                    DataExchangeUtil.uploadMedicineNotice(MedicineTotalSituationActivity.this,
                            Config.getVersion(), mUploadMedicineNoticePid, Config.getToken(),
                            mMedSituation.leave_medicine_records_id, notice);
                }
            }
        });
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("mediuse", "result=" + result);
        final String pid = DataExchangeUtil.getPid(result);
        if (DataExchangeUtil.isResultSuccess(result)) {
            if (mGetMedicineSituationPid != null && mGetMedicineSituationPid.equalsIgnoreCase(pid)) {
                try {
                    JSONObject json = new JSONObject(result);
                    mMedSituation = new Gson().fromJson(json.getString("content"), MedicineSituation.class);
                    Config.setMedicineSituation(mMedSituation);
                    // With no leave_medicine_info the edit button and the notice field are
                    // disabled, so no notice can be edited or sent for an empty list.
                    if (mMedSituation.leave_medicine_info == null || mMedSituation.leave_medicine_info.size() <= 0) {
                        mEditView.setEnabled(false);
                        mNoticeView.setEnabled(false);
                    }
                    prepareMedicineSituation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mUploadMedicineNoticePid!= null && mUploadMedicineNoticePid.equalsIgnoreCase(pid)) {
                // A successful upload only shows a toast, since the notice was already set locally
                // when it was sent.
                UiHelper.toastLong(this, "更新注意事项成功");
            }
        } else {
            // A failed reply to either request shows the server's error description.
            UiHelper.toastLong(this, DataExchangeUtil.getError(result).description);
        }
    }
}
