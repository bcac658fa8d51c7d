/*
 * Shows the signed-in user's profile page. It fills in the account name, display name, photo and
 * password-row label from Config, and sends taps on each row to a screen through one shared click
 * listener. onCreateView inflates and wires the views and registers the fragment with Config as a
 * user-info listener. onStart and onResume refresh the shown data, and onDestroy removes the
 * listener. Logging out asks for confirmation, clears the login state through Config, and opens
 * the login screen in a fresh task.
 */
package com.elvarix.act.frag;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.act.AboutActivity;
import com.elvarix.act.AboutAndPrivacyActivity;
import com.elvarix.act.BasicPersonInfoActivity;
import com.elvarix.act.ChangePasswordActivity;
import com.elvarix.act.CompleteUserdataActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.ManageTargetActivity;
import com.elvarix.act.MyCheckReportActivity;
import com.elvarix.act.MyEquipmentActivity;
import com.elvarix.act.MyFamilyActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.SettingMealTimeActivity;
import com.elvarix.act.TreatScheduleActivity;
import com.elvarix.act.TreatmentActivity;
import com.elvarix.act.WebViewActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.net.Net;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.OnUserInfoChanged;

import java.util.HashMap;
import java.util.Map;

public class HomeMeFrag extends Fragment implements OnUserInfoChanged {
	private View mView = null;
	/**
	 * A single listener serves every row and picks the target by view id; ids without a case fall
	 * to default and do nothing.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.me_basic_person_info_line:
				gotoBasicPersonInfoAcrivity();
				break;
			case R.id.me_change_password_line:
				// User type 1 opens the change-password screen and every other type opens the
				// complete-user-data screen, matching the row label chosen in setWidgets.
				if (Config.getUserType() == 1) {
					gotoChangePassword();
				} else {
					gotoCompleteUserdata();
				}
				break;
			case R.id.me_manage_target_line:
				gotoManageTargetActivity();
				break;
			case R.id.me_treat_schedule:
				gotoTreatScheduleActivity();
				break;
			case R.id.me_my_check_report_line:
				gotoMyCheckReportActivity();
				break;
			case R.id.me_my_family:
				gotoMyFamilyActivity();
				break;
			case R.id.me_notify_setting:
				gotoNotifySettingAcrivity();
				break;
			case R.id.me_my_medicine_box:
				gotoMyMedicine();
				break;
			case R.id.me_my_meal_time:
				gotoSettingMealTime();
				break;
			case R.id.me_my_bluetooth_device:
				gotoMyBluetoothDevice();
				break;
			case R.id.me_about_line:
				gotoAboutActivity();
				break;
			case R.id.me_privacy:
				// The title string is passed as the "title" extra of the intent.
				gotoAboutAndPrivacyActivity("隐私与免责");
				break;
			case R.id.me_logout:
				logout();
				break;
			default:
				break;
			}

		}

	};

	View mMeLogoutView;
	ImageView mMePhotoView;
	TextView me_logon_status_username_tv;

	View me_basic_person_info_line;
	TextView me_basic_person_info_name_tv;
	View me_notify_setting;
	View me_treat_schedule;
	View me_change_password_line;
	View me_privacy;
	View me_device;
	TextView txtUserInfo;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * message 3 makes setWidgets run on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 3:
				setWidgets();
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent drops the layout params of the XML root, so full-size
		// params are set explicitly just below.
		mView = inflater.inflate(R.layout.frag_home_me, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mView.setLayoutParams(lp);

		// This runs before initWidgets so that the name written into Config's user info is the one
		// setWidgets first shows.
		setThirdNickName();
		initHeader();
		initWidgets();
		// The registration is paired with the removal in onDestroy; without that removal Config
		// would keep notifying a destroyed fragment.
		Config.addUserInfoChangedListeners(this);
		return mView;
	}

	private void setThirdNickName() {
		// Only for user type 3: the third-party name replaces the cached user info name and is
		// uploaded under the "name" key, with the other arguments passed through unchanged.
		if (Config.getUserType() == 3) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", Config.getUserName3rd());
			Config.getUserInfo().name = Config.getUserName3rd();
			Net.uploadBasicPersonalInfo(getActivity(), 63,
					Config.getVersion(), DuidUtil.getPid(), Config.getToken(),
					map, null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// This re-reads Config every time the fragment becomes started, for example when returning
		// from an edit screen.
		onUserInfoChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the display name is re-applied here, and the null check skips it when no user info
		// is cached.
		if (Config.getUserInfo() != null) {
			me_basic_person_info_name_tv.setText(Config.getUserInfo().name);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Config.delUserInfoChangedListeners(this);
	}

	private void initHeader() {
		((TextView) mView.findViewById(R.id.header_title)).setText("医随访");
	}

	private void initWidgets() {
		// Every lookup goes through mView, so this must run after inflation; it ends with
		// setWidgets to fill in the first values.
		mMePhotoView = (ImageView) mView.findViewById(R.id.me_photo);
		me_logon_status_username_tv = (TextView) mView
				.findViewById(R.id.me_logon_status_username_tv);
		me_basic_person_info_line = mView
				.findViewById(R.id.me_basic_person_info_line);
		me_basic_person_info_line.setOnClickListener(mClickListener);
		me_basic_person_info_name_tv = (TextView) mView
				.findViewById(R.id.me_basic_person_info_name_tv);

		me_notify_setting = mView.findViewById(R.id.me_notify_setting);
		me_notify_setting.setOnClickListener(mClickListener);

		me_privacy = mView.findViewById(R.id.me_privacy);
		me_privacy.setOnClickListener(mClickListener);

		me_treat_schedule = mView.findViewById(R.id.me_treat_schedule);
		me_treat_schedule.setOnClickListener(mClickListener);

		me_device = mView.findViewById(R.id.me_my_bluetooth_device);
		me_device.setOnClickListener(mClickListener);

		txtUserInfo = (TextView) mView.findViewById(R.id.txt_me_userinfo);

		View me_about_line = mView.findViewById(R.id.me_about_line);
		me_about_line.setOnClickListener(mClickListener);

		View me_no_resp_line = mView.findViewById(R.id.me_privacy);
		me_no_resp_line.setOnClickListener(mClickListener);

		View me_manage_target_line = mView
				.findViewById(R.id.me_manage_target_line);
		me_manage_target_line.setOnClickListener(mClickListener);

		View me_my_check_report_line = mView
				.findViewById(R.id.me_my_check_report_line);
		me_my_check_report_line.setOnClickListener(mClickListener);

		View me_my_family = mView.findViewById(R.id.me_my_family);
		me_my_family.setOnClickListener(mClickListener);

		View me_my_medicine_box = mView.findViewById(R.id.me_my_medicine_box);
		me_my_medicine_box.setOnClickListener(mClickListener);

		View me_my_meal_time = mView.findViewById(R.id.me_my_meal_time);
		me_my_meal_time.setOnClickListener(mClickListener);

		me_change_password_line = mView
				.findViewById(R.id.me_change_password_line);
		me_change_password_line.setOnClickListener(mClickListener);

		mMeLogoutView = mView.findViewById(R.id.me_logout);
		mMeLogoutView.setOnClickListener(mClickListener);
		setWidgets();
	}

	private void setWidgets() {
		me_logon_status_username_tv.setText("账号：" + Config.getUserName());
		// The photo source is chosen in order. An inline photo string longer than one character is
		// decoded to a bitmap. Otherwise a non-empty image URL is loaded with Picasso. Otherwise
		// the view is left as it is. For example, photo "" with a non-empty URL takes the Picasso
		// branch.
		if (Config.getUserInfo() != null) { // 已经填写完个人信息
			me_basic_person_info_name_tv.setText(Config.getUserInfo().name);
			if (Config.getUserInfo().photo != null
					&& Config.getUserInfo().photo.length() > 1) {
				ImgUtil.setBackground(
						mMePhotoView,
						ImgUtil.BitmapToDrawable(getActivity(), ImgUtil
								.stringToBitmap(Config.getUserInfo().photo)));
			} else if (Config.getUserImageUrl() != null
					&& Config.getUserImageUrl().length() > 0) {
				Picasso.with(getActivity()).load(Config.getUserImageUrl())
						.into(mMePhotoView);
			}
		}
		// This label follows the same user-type test as the click handler, so type 1 reads as
		// change password and all others as account and password.
		if (Config.getUserType() == 1) {
			txtUserInfo.setText("修改密码");
		} else {
			txtUserInfo.setText("账号和密码");
		}

	}

	private void logout() {
		// Only the confirm button's listener acts; dismissing the dialog leaves the login state
		// untouched.
		UiHelper.showAlertDialog(getActivity(), "注销登录", null, "确定", null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						clearCache();
						gotoLogin();
					}
				}, null);
	}

	private void clearCache() {
		// Config.setLogoutStatus receives the host activity as its context.
		Config.setLogoutStatus(getActivity());
	}

	private void gotoLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from the login screen
		// cannot return here; finish also ends the host activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
	}

	private void gotoBasicPersonInfoAcrivity() {
		Intent intent = new Intent(getActivity(), BasicPersonInfoActivity.class);
		startActivity(intent);
	}

	private void gotoNotifySettingAcrivity() {
		Intent intent = new Intent(getActivity(), NotifySettingActivity.class);
		startActivity(intent);
	}

	private void gotoAboutActivity() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}

	private void gotoAboutAndPrivacyActivity(String title) {
		Intent intent = new Intent(getActivity(), AboutAndPrivacyActivity.class);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	private void gotoTreatScheduleActivity() {
		Intent intent = new Intent(getActivity(), TreatScheduleActivity.class);
		startActivity(intent);
	}

	@Override
	public void onUserInfoChanged() {
		// The direct setWidgets call below updates the views at once, and the queued message 3
		// runs setWidgets again when the handler's loop reaches it.
		Message message = handler.obtainMessage(3);
		message.sendToTarget();
		setWidgets();
	}

	@SuppressWarnings("unused")
	private void gotoNoResponsibleActivity() {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("what_activity", 2);// 无责任
		startActivity(intent);
	}

	private void gotoManageTargetActivity() {
		Intent intent = new Intent(getActivity(), ManageTargetActivity.class);
		startActivity(intent);
	}

	private void gotoMyCheckReportActivity() {
		Intent intent = new Intent(getActivity(), MyCheckReportActivity.class);
		startActivity(intent);
	}

	private void gotoMyFamilyActivity() {
		Intent intent = new Intent(getActivity(), MyFamilyActivity.class);
		startActivity(intent);
	}

	private void gotoMyMedicine() {
		Intent intent = new Intent(getActivity(), TreatmentActivity.class);
		startActivity(intent);
	}

	private void gotoSettingMealTime() {
		Intent intent = new Intent(getActivity(), SettingMealTimeActivity.class);
		startActivity(intent);
	}

	private void gotoChangePassword() {
		Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
		startActivity(intent);
	}

	private void gotoCompleteUserdata() {
		Intent intent = new Intent(getActivity(),
				CompleteUserdataActivity.class);
		startActivity(intent);
	}

	private void gotoMyBluetoothDevice() {
		Intent intent = new Intent(getActivity(), MyEquipmentActivity.class);
		startActivity(intent);
	}

}
