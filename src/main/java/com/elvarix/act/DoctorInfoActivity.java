/*
 * Shows a doctor's profile (photo, name, hospital and title, summary, specialties) and a weekly
 * grid of visiting times. The "is_my_doctor" extra, true by default, picks the source: the user's
 * own doctor is read from Config.getDoctorInfo, and any other doctor is parsed from JSON in the
 * "doctor_parcel" extra. Both modes draw the profile through localOnDoctorInfoChanged and request
 * visits with DataExchangeUtil.pullDoctorVisitList. The reply reaches OnReceivedData, which fills
 * the grid through showDoctorWeekWorkData. onDoctorInfoChanged redraws the profile through the
 * handler, and in the other-doctor mode the buy button opens PayForDoctorServiceActivity.
 */
package com.elvarix.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.utils.Log;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.MarkFormView;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Doctor;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnDoctorInfoChanged;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.lang.reflect.Array;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfoActivity extends BaseActivity implements
		OnDoctorInfoChanged,OnReceivedDataFromHttpUtil {

	/**
	 * Intent extra keys. Doctor_Parcel_Tag is also used when passing the doctor on to
	 * PayForDoctorServiceActivity.
	 */
	public static String IsMyDoctor_tag = "is_my_doctor";
	public static String Doctor_Parcel_Tag = "doctor_parcel";
	
	private View doctor_info_service_area = null;
	private TextView doctor_info_service_name = null;
	private TextView doctor_info_service_info = null;
	private View doctor_info_service_buy = null;
	
	private TextView doctor_info_work_hospital = null;
	private MarkFormView doctor_info_work_form = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_doctor_info);
		// This must be read before initWidget, because initWidget and localOnDoctorInfoChanged
		// branch on it.
		isMyDoctor = getIntent().getBooleanExtra(IsMyDoctor_tag, true);
		initHeader();
		initWidget();
	}

	private void initHeader() {
		setHeaderTitle("医生");
			showLeftButton("返回", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}

	private ImageView mPhotoView;
	private TextView mDoctorNameView;
	private TextView mDoctorTitleView;
	private TextView mDoctorSummaryView;
	private TextView mIsSignedView;
	private TextView mDoctorGoodAt;
	private TextView mManagementLabelView;
	private TextView mManagementStatusView;
	private View mDoctorVisitingArea;

	private boolean isMyDoctor = true;
	private void initWidget() {
		mPhotoView = (ImageView) findViewById(R.id.act_doctor_info_photo);
		mDoctorNameView = (TextView) findViewById(R.id.act_doctor_info_name);
		mDoctorTitleView = (TextView) findViewById(R.id.act_doctor_info_title);
		mDoctorSummaryView = (TextView) findViewById(R.id.act_doctor_info_summary);
		mDoctorGoodAt = (TextView) findViewById(R.id.act_doctor_be_good_at);
		mIsSignedView = (TextView)findViewById(R.id.doctor_info_is_signed);
		mManagementLabelView = (TextView)findViewById(R.id.doctor_info_management_label);
		mManagementStatusView = (TextView)findViewById(R.id.doctor_info_management_status);
		mDoctorVisitingArea = findViewById(R.id.doctor_info_visiting_area);
		doctor_info_work_hospital = (TextView)findViewById(R.id.doctor_info_work_hospital);
		doctor_info_work_form = (MarkFormView)findViewById(R.id.doctor_info_work_form);

		doctor_info_service_area = findViewById(R.id.doctor_info_service_area);
		doctor_info_service_name = (TextView)findViewById(R.id.doctor_info_service_name);
		doctor_info_service_info = (TextView)findViewById(R.id.doctor_info_service_info);
		doctor_info_service_buy = findViewById(R.id.doctor_info_service_buy);
		
		// In own-doctor mode the signed badge, management quota and service area stay hidden. The
		// visiting area is shown later only if the visit list comes back non-empty.
		if(isMyDoctor){
			mIsSignedView.setVisibility(View.GONE);
			mManagementLabelView.setVisibility(View.GONE);
			mManagementStatusView.setVisibility(View.GONE);
			
			mDoctorVisitingArea.setVisibility(View.GONE);
			doctor_info_service_area.setVisibility(View.GONE);
			
			// Nothing is drawn or requested when no doctor info is stored. doctor is set here so
			// that OnReceivedData can read doctor.hospital.
			if(Config.getDoctorInfo(this)!=null){
				localOnDoctorInfoChanged();
				
				doctor = Config.getDoctorInfo(this);
				DataExchangeUtil.pullDoctorVisitList(this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), Config.getDoctorInfo(this).doctor);
			}
		}else{
			mDoctorVisitingArea.setVisibility(View.GONE);
			// Gson returns null for a null JSON string, so a missing extra leaves doctor null and
			// skips the drawing and the request below.
			doctor = 
					(new Gson()).fromJson(getIntent().getStringExtra(Doctor_Parcel_Tag),Doctor.class);

			if(doctor!=null) Log.d("doctor",doctor.doctorname+" "+doctor.photo);
			if(doctor!=null){
				localOnDoctorInfoChanged();
				
				// Shows the quota as existing over total, e.g. existing_quota 3 and
				// management_quota 10 give "3/10".
				mManagementStatusView.setText(doctor.existing_quota+"/"+doctor.management_quota);
				DataExchangeUtil.pullDoctorVisitList(this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), doctor.doctor);
			}
			
			// Visibility of the buy button depends on the stored doctor of the current user
			// (Config.getDoctorInfo), not on the doctor being shown.
			if(!Config.isDoctorHelper(Config.getDoctorInfo(this).doctor)){
				doctor_info_service_buy.setVisibility(View.GONE);
			}
			
			doctor_info_service_buy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Only user type 1 may buy. Other users get a toast asking them to bind a
					// phone and set a password first.
					if(Config.getUserType()==1){
						gotoPayForMemberActivity();
					}else{
						UiHelper.toastLong(DoctorInfoActivity.this, "为了更好的为您服务，请您先到“主页->我->账号和密码”下绑定手机，并设置密码。");
					}
				}
			});
			
		}
	}

	private void dialPhone() {
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ "01000000000"));
		startActivity(dialIntent);
	}

	private Doctor doctor;
	/**
	 * Passes the shown doctor as JSON under the same key, in the same form this activity reads it.
	 */
	private void gotoPayForMemberActivity(){
		Intent intent = new Intent(this, PayForDoctorServiceActivity.class);
		intent.putExtra(Doctor_Parcel_Tag, (new Gson()).toJson(doctor));
		startActivity(intent);
	}
	@SuppressLint("NewApi")
	@Override
	public void onDoctorInfoChanged() {
		// Sends message what=1 so that the redraw in localOnDoctorInfoChanged runs on the thread
		// that owns handler.
		Message msg = handler.obtainMessage(1);
		msg.sendToTarget();
	}

	private void localOnDoctorInfoChanged() {
		if (isMyDoctor) {
			// The photo is loaded only when the URL is non-empty, and Picasso shows person_pic if
			// loading fails. Otherwise the view keeps its layout image.
			if(Config.getDoctorInfo(this).photo!=null&&Config.getDoctorInfo(this).photo.length()>0){
				Picasso.with(this).load(Config.getDoctorInfo(this).photo)
						.error(R.drawable.person_pic).into(mPhotoView);
			}
			mDoctorNameView.setText(Config.getDoctorInfo(this).doctorname + " 医生");
			// Builds a two-line text: hospital and office separated by a space, then the technical
			// title on its own line.
			mDoctorTitleView.setText(Config.getDoctorInfo(this).hospital
					+ " " + Config.getDoctorInfo(this).office + "\n"
					+ Config.getDoctorInfo(this).technicaltitle);
			
			if(Config.getDoctorInfo(this).summary!=null&&Config.getDoctorInfo(this).summary.length()>0){
				mDoctorSummaryView.setText("具体介绍：" + Config.getDoctorInfo(this).summary );
			}else{
				mDoctorSummaryView.setText("具体介绍：暂无信息" );
			}
			
			if(Config.getDoctorInfo(this).be_good_at!=null&&Config.getDoctorInfo(this).be_good_at.length()>0){
				mDoctorGoodAt.setText("擅长领域：" + Config.getDoctorInfo(this).be_good_at);
			}else{
				mDoctorGoodAt.setText("擅长领域：暂无信息" );
			}

		} else {
			// The signed badge, hidden by default in this mode, appears only when the doctor has a
			// positive management quota.
			if(doctor.management_quota>0){
				mIsSignedView.setVisibility(View.VISIBLE);
			}

			if(doctor.photo!=null && doctor.photo.length()>0){
				Picasso.with(this).load(doctor.photo)
						.error(R.drawable.person_pic).into(mPhotoView);
			}

			mDoctorNameView.setText(doctor.doctorname);
			// Null parts are skipped, and office is also skipped when empty. For example, hospital
			// "A", office "" and technicaltitle "B" give "A B".
			StringBuffer title = new StringBuffer();
			if(doctor.hospital!=null)
			title.append(doctor.hospital + " ");
			if(doctor.office!=null && doctor.office.length()>0)
			title.append(doctor.office + " ");
			if(doctor.technicaltitle!=null)
			title.append(doctor.technicaltitle);
			if(title.length()>0){
				mDoctorTitleView.setText(title);
			}else{
				mDoctorTitleView.setText("");
			}
			
			if(doctor.summary!=null && doctor.summary.length()!=0){
				mDoctorSummaryView.setText("具体介绍："+doctor.summary);
			}else{
				mDoctorSummaryView.setText("具体介绍：暂无信息" );
			}
			
			if(doctor.be_good_at!=null && doctor.be_good_at.length()!=0){
				mDoctorGoodAt.setText("擅长领域："+doctor.be_good_at);
			}else{
				mDoctorGoodAt.setText("擅长领域：暂无信息" );
			}
			
		}

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				localOnDoctorInfoChanged();
				break;
			}
		}
	};

	@Override
	public void OnReceivedData(String result) {
		Log.d("doctor","result="+result);
		if(DataExchangeUtil.isResultSuccess(result)){
			
			try {
				JSONObject json = new JSONObject(result);
				// The "content" field holds a JSON array, and the TypeToken keeps the
				// List<DoctorVisit> element type for Gson.
				List<DoctorVisit> doctorVisitList = 
						(new Gson()).fromJson(json.getString("content"), new TypeToken<List<DoctorVisit>>(){}.getType());
				
				// The area is shown only when there is at least one visit, and its label uses the
				// current doctor's hospital.
				if(doctorVisitList!=null&&doctorVisitList.size()>0){
					mDoctorVisitingArea.setVisibility(View.VISIBLE);
					doctor_info_work_hospital.setText("出诊信息:"+doctor.hospital);
					showDoctorWeekWorkData(doctorVisitList);
				}else{
					mDoctorVisitingArea.setVisibility(View.GONE);
				}
				
			} catch (JSONException e) {
				// A malformed reply is only logged, so the visiting area keeps whatever visibility
				// it had.
				e.printStackTrace();
			}
			
		}else{
			// On a failed result the server's error description is shown as a toast.
			UiHelper.toastLong(this, DataExchangeUtil.getError(result).description);
		}
	}

	
	/**
	 * 解析展示医生的出诊信息
	 */
	private void showDoctorWeekWorkData(List<DoctorVisit> doctorVisitList){
		// The grid has three rows, one per time_type 0, 1 and 2, and seven columns indexed by week
		// 0 to 6.
		final int DAY_OF_WEEK = 7;
		final int DATA_LINE_COUNT =3;
		boolean[][] data = new boolean[DATA_LINE_COUNT][DAY_OF_WEEK];
		for(DoctorVisit dv : doctorVisitList){
			
			final int col = dv.week;
			// A week value outside 0..6 is skipped, since it would index past the seven columns.
			if(col < 0 || col > 6)
				continue;
			
			// time_type 3 marks all three rows for that day, and values other than 0 to 3 mark
			// nothing. For example, week 2 with time_type 1 sets data[1][2].
			if(dv.time_type == 3)
			{
				data[0][col] = true;
				data[1][col] = true;
				data[2][col] = true;
			}
			else if(dv.time_type == 0)
			{
				data[0][col] = true;
			}
			else if(dv.time_type == 1)
			{
				data[1][col] = true;
			}
			else if(dv.time_type == 2)
			{
				data[2][col] = true;
			}
		}
		
		doctor_info_work_form.setMarkData(data);
	}
}
