/*
 * Shows the doctor home screen: a header with the doctor's photo, name and hospital details, plus
 * rows that open the doctor info, Q&A, task, report and recommendation screens. The fragment
 * registers itself with Config for doctor-info, chat, plan and report changes when its view is
 * built, and unregisters in onDestroy. Each callback, and onStart, posts a numbered message to the
 * handler. handleMessage then reads the matching Config flag or doctor info and updates the views.
 * Opening the Q&A, task or report screen first clears that screen's Config flag and hides its
 * badge.
 */
package com.elvarix.act.frag;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.act.DoctorInfoActivity;
import com.elvarix.act.DoctorQaActivity;
import com.elvarix.act.DoctorRecomendActivity;
import com.elvarix.act.DoctorReportActivity;
import com.elvarix.act.MyTaskActivity;
import com.elvarix.config.Config;
import com.elvarix.utils.OnDoctorInfoChanged;
import com.elvarix.utils.OnDoctorQAChanged;
import com.elvarix.utils.OnPlansChanged;
import com.elvarix.utils.OnReportReceived;

public class HomeDoctorFrag extends Fragment implements OnDoctorQAChanged, OnDoctorInfoChanged, OnPlansChanged, OnReportReceived {

	private View mView = null;

	private TextView mDoctorNameView, mDoctorTitleView;
	private ImageView mPhotoView, doctor_try_use = null;
	private View mNewMessageAlertView, mNewTaskAlertView, mNewReportAlertView;

	/**
	 * Message code for a doctor-info refresh; the other codes are bare literals in handleMessage:
	 * 2 for plans, 6 for chat and 10 for reports.
	 */
	private static final int WHAT_ONDOCTORINFORCHANGED = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.frag_home_doctor, null);
		// Each add here has a matching del in onDestroy, so the four listener sets stay paired.
		Config.addDoctorInfoChangedListeners(this);
		Config.addDoctorQAChangedListeners(this);
		Config.addPlansChangedListeners(this);
		Config.addReportReceivedListeners(this);
		initHeader();
		initWidgets();
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Config.delDoctorInfoChangedListeners(this);
		Config.delPlansChangedListeners(this);
		Config.delDoctorQAChangedListeners(this);
		Config.delReportReceivedListeners(this);
	}

	private void initHeader() {
		TextView titleView = (TextView) mView.findViewById(R.id.header_title);
		titleView.setText("医随访");

		TextView rightButton = (TextView) mView.findViewById(R.id.header_right);
		rightButton.setText("管理");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	private void initWidgets() {
		Log.d("doctor", "医生init" + "widgets");

		mPhotoView = (ImageView) mView.findViewById(R.id.frag_home_doctor_photo);
		mDoctorNameView = (TextView) mView
				.findViewById(R.id.frag_home_doctor_name);
		mDoctorTitleView = (TextView) mView
				.findViewById(R.id.frag_home_doctor_title);

		View line_doctor_info = mView.findViewById(R.id.line_doctor_info);
		line_doctor_info.setOnClickListener(mListener);
		View line_doctor_qa = mView.findViewById(R.id.line_doctor_qa);
		line_doctor_qa.setOnClickListener(mListener);
		View line_doctor_mytask = mView.findViewById(R.id.line_doctor_mytask);
		line_doctor_mytask.setOnClickListener(mListener);
		View line_doctor_report = mView.findViewById(R.id.line_doctor_report);
		line_doctor_report.setOnClickListener(mListener);
		View line_doctor_recommend = mView
				.findViewById(R.id.line_doctor_recommend);
		line_doctor_recommend.setOnClickListener(mListener);

		doctor_try_use = (ImageView) mView.findViewById(R.id.doctor_try_use);
		doctor_try_use.setOnClickListener(mListener);
		mNewMessageAlertView = mView
				.findViewById(R.id.frag_home_doctor_qa_newMessage_alert);
		// Badges start GONE; handleMessage later only switches them between VISIBLE and INVISIBLE,
		// so once evaluated they keep their layout space.
		mNewMessageAlertView.setVisibility(View.GONE);
		mNewTaskAlertView = mView
				.findViewById(R.id.frag_home_doctor_newTask_alert);
		mNewTaskAlertView.setVisibility(View.GONE);
		mNewReportAlertView = mView
				.findViewById(R.id.frag_home_doctor_newReport_alert);
		mNewReportAlertView.setVisibility(View.GONE);

		Log.d("doctor", "initWidgets() = " + Config.getDoctorInfo(getActivity()));
		// Cached doctor info is drawn straight away rather than waiting for an onDoctorInfoChanged
		// callback.
		if (Config.getDoctorInfo(getActivity()) != null) {
			localOnDoctorInfoChanged();
		}
	}

	/**
	 * One listener serves the five rows and the try-use image, dispatched on the clicked view's
	 * id.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.line_doctor_info:
				gotoDoctorInfo();
				break;
			case R.id.line_doctor_qa:
				gotoDoctorQa();
				break;
			case R.id.line_doctor_mytask:
				gotoMyTask();
				break;
			case R.id.line_doctor_report:
				gotoDoctorReport();
				break;
			case R.id.line_doctor_recommend:
				gotoDoctorRecommend();
				break;
			case R.id.doctor_try_use:
				gotoDoctorTryUse();
				break;
			}
		}
	};

	private void gotoDoctorInfo() {
		Intent intent = new Intent(getActivity(), DoctorInfoActivity.class);
		getActivity().startActivity(intent);
	}

	private void gotoDoctorQa() {
		// The flag is cleared before launching, so when the user returns, onStart posts message 6
		// and the badge stays hidden unless a new chat set the flag again.
		Config.setDoesHaveNewDoctorChat(false);
		mNewMessageAlertView.setVisibility(View.GONE);
		Intent intent = new Intent(getActivity(), DoctorQaActivity.class);
		getActivity().startActivity(intent);
	}

	private void gotoMyTask() {
		Config.setDoesHaveNewPlan(false);
		mNewTaskAlertView.setVisibility(View.GONE);
		Intent intent = new Intent(getActivity(), MyTaskActivity.class);
		getActivity().startActivity(intent);
	}

	private void gotoDoctorReport() {
		Config.setDoesHaveNewReport(false);
		mNewReportAlertView.setVisibility(View.GONE);
		Intent intent = new Intent(getActivity(), DoctorReportActivity.class);
		getActivity().startActivity(intent);
	}

	private void gotoDoctorRecommend() {
		Intent intent = new Intent(getActivity(), DoctorRecomendActivity.class);
		getActivity().startActivity(intent);
	}

	private void gotoDoctorTryUse() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each of the three messages is posted whatever its flag holds, and handleMessage rereads
		// the flag to choose VISIBLE or INVISIBLE, so all three badges are refreshed each time the
		// fragment starts.
		if (Config.getDoesHaveNewDoctorChat()) {
			Message message = handler
					.obtainMessage(6);
			message.sendToTarget();
		} else {
			Message message = handler
					.obtainMessage(6);
			message.sendToTarget();
		}
		if (Config.getDoesHaveNewPlan()) {
			Message message = handler.obtainMessage(2);
			message.sendToTarget();
		} else {
			Message message = handler.obtainMessage(2);
			message.sendToTarget();
		}
		if (Config.getDoesHaveNewReport()) {
			Message message = handler
					.obtainMessage(10);
			message.sendToTarget();
		} else {
			Message message = handler
					.obtainMessage(10);
			message.sendToTarget();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onDoctorInfoChanged() {
		// Posting instead of calling localOnDoctorInfoChanged directly runs the view updates on
		// the handler's thread.
		Message message = handler.obtainMessage(WHAT_ONDOCTORINFORCHANGED);
		message.sendToTarget();
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment; every badge or header change from a callback or from onStart passes
	 * through here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case WHAT_ONDOCTORINFORCHANGED:
				localOnDoctorInfoChanged();
				break;
			case 2:
				if (Config.getDoesHaveNewPlan()) {
					mNewTaskAlertView.setVisibility(View.VISIBLE);
				} else {
					mNewTaskAlertView.setVisibility(View.INVISIBLE);
				}
				break;
			case 6:
				if (Config.getDoesHaveNewDoctorChat()) {
					mNewMessageAlertView.setVisibility(View.VISIBLE);
				} else {
					mNewMessageAlertView.setVisibility(View.INVISIBLE);
				}
				break;
			case 10:
				if (Config.getDoesHaveNewReport()) {
					mNewReportAlertView.setVisibility(View.VISIBLE);
				} else {
					mNewReportAlertView.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	};

	private void localOnDoctorInfoChanged() {
		if (Config.getDoctorInfo(getActivity()) != null) {
			// The photo is loaded only for a non-empty URL; Picasso shows person_pic if loading
			// fails, and with no URL the previous image stays.
			if (Config.getDoctorInfo(getActivity()).photo != null
					&& Config.getDoctorInfo(getActivity()).photo.length() > 0) {
				Picasso.with(getActivity())
						.load(Config.getDoctorInfo(getActivity()).photo)
						.error(R.drawable.person_pic).into(mPhotoView);
			}
			mDoctorNameView
					.setText(Config.getDoctorInfo(getActivity()).doctorname
							+ " 医生");
			// Two-line subtitle: hospital and office joined by a space, then the technical title,
			// e.g. hospital X, office Y and title Z give "X Y" above "Z".
			mDoctorTitleView.setText(Config.getDoctorInfo(getActivity()).hospital
					+ " "
					+ Config.getDoctorInfo(getActivity()).office
					+ "\n"
					+ Config.getDoctorInfo(getActivity()).technicaltitle);
			// Both outcomes of the helper check leave the try-use image invisible.
			if (!Config.isDoctorHelper(Config.getDoctorInfo(getActivity()).doctor)) {
				doctor_try_use.setVisibility(View.INVISIBLE);
			} else {
				doctor_try_use.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onPlansChanged() {
		// Only a set flag posts an update, so this callback can show the task badge but never
		// hides it; hiding happens in gotoMyTask or the next onStart.
		if (Config.getDoesHaveNewPlan()) {
			Message message = handler.obtainMessage(2);
			message.sendToTarget();
		}
	}

	@Override
	public void OnReceivedRecordList() {

	}

	@Override
	public void OnReceivedUnreadChat() {
		// As with plans, this can only show the chat badge; gotoDoctorQa or onStart hides it.
		if (Config.getDoesHaveNewDoctorChat()) {
			Message message = handler
					.obtainMessage(6);
			message.sendToTarget();
		}
	}

	@Override
	public void OnReceivedChatListOfRecord(String record_uid) {

	}

	@Override
	public void OnReadChat(String chat_uid, boolean success) {

	}

	@Override
	public void OnSendChat(String chat_uid, boolean success) {

	}

	@Override
	public void onReportReceived() {
		// Shows the report badge only; gotoDoctorReport or onStart hides it.
		if (Config.getDoesHaveNewReport()) {
			Message message = handler
					.obtainMessage(10);
			message.sendToTarget();
		}
	}

}
