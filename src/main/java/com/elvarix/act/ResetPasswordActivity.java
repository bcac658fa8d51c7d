/*
 * Walks a user through resetting a password across two flipper pages. The first page takes a phone
 * number, requests a confirmation code and checks it. The second page takes the new password and
 * submits it. Each setState method records the current step in resetStep and enables or rewires
 * the buttons for that step. Every server call stores a fresh id before it is sent, and
 * OnReceivedData matches the id echoed in the reply against those stored ids to choose the next
 * state on success or failure. A 60-second CountDownTimer holds back repeated code requests and is
 * cancelled when the code is checked, on errors, and in onDestroy.
 */
package com.elvarix.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements
		OnReceivedDataFromHttpUtil {
	/**
	 * Steps of the reset flow in the order they occur. The back button compares against
	 * RESET_STEP_ENTER_PASSWORD, so steps 6 and 7 both count as being on the password page.
	 */
	private static final int RESET_STEP_START = 1;
	private static final int RESET_STEP_VERIFY_PHONE = 2;
	private static final int RESET_STEP_REQUEST_CODE = 3;
	private static final int RESET_STEP_ENTER_CODE = 4;
	private static final int RESET_STEP_VERIFY_CODE = 5;
	private static final int RESET_STEP_ENTER_PASSWORD = 6;
	private static final int RESET_STEP_SEND_PASSWORD = 7;
	private ProgressDialog pd;
	ViewFlipper mFlipperView;
	private EditText mUserNameView;
	private EditText mPhoneView;
	private EditText mConfirmCodeView;
	private Button mRequestConfirmCodeButton;
	private Button mNextButton;
	private EditText mPassword1View;
	private EditText mPassword2View;
	private Button mDoneButton;
	/**
	 * Starts at RESET_STEP_START, but initWidgets moves it to RESET_STEP_REQUEST_CODE straight
	 * away.
	 */
	private int resetStep = RESET_STEP_START;
	private String mPhone;
	private String mUserName;
	private String mPassword1;
	private String mPassword2;
	private String mConfirmCode;
	private CountDownTimer mCountDownTimer;

	/**
	 * Ids sent with the code request, the code check and the password reset. OnReceivedData
	 * compares each reply's id against these to route it. Each new request of the same kind
	 * overwrites its id, and the ids are never cleared.
	 */
	private String requireConfirmCode_pid;
	private String verfifyConfirmCode_pid;
	private String resetPassword_pid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		initHeader();
		initWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running countdown is stopped so it no longer writes to the button once the activity is
		// gone.
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
		if(pd != null)
			pd.dismiss();
	}

	private void initHeader() {
		setHeaderTitle("重置密码");
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the password page, back returns to the first page instead of closing the
				// screen, and the code must then be requested again.
				if (resetStep >= RESET_STEP_ENTER_PASSWORD) {
					gotoPrevious();
				} else {
					finish();
				}
			}
		});
	}

	private void initWidgets() {
		mFlipperView = (ViewFlipper) findViewById(R.id.register_flipper);
		View v1 = getLayoutInflater().inflate(R.layout.item_flip_resetpassword1,
				null);
		View v2 = getLayoutInflater().inflate(R.layout.item_flip_resetpassword2,
				null);
		mFlipperView.addView(v1);
		mFlipperView.addView(v2);
		// Both pages were added to the flipper first, so these lookups on the activity's view find
		// the widgets of both pages.
		initReset1();
		initReset2();
		// The flow opens at the code-request step, not at the username check. setStateStart is
		// reached only through OnReceivedData, after a phone mismatch or a failed reply.
		setStateRequestCode();
	}

	private void initReset1() {
		mUserNameView = (EditText) findViewById(R.id.reset_password_1_username);
		mPhoneView = (EditText) findViewById(R.id.reset_password_1_telphone);
		mRequestConfirmCodeButton = (Button) findViewById(R.id.reset_password_1_request);
		mConfirmCodeView = (EditText) findViewById(R.id.reset_password_1_confirm_code);
		mNextButton = (Button) findViewById(R.id.reset_password_1_next_step);

	}

	private void initReset2() {
		mPassword1View = (EditText) findViewById(R.id.reset_password_2_new_password1);
		mPassword2View = (EditText) findViewById(R.id.reset_password_2_new_password2);
		mDoneButton = (Button) findViewById(R.id.reset_password_2_done);
	}

	/**
	 * Arms the request button to check the phone number registered for the username instead of
	 * requesting a code. The next button stays off until a code has been requested.
	 */
	private void setStateStart() {
		resetStep = RESET_STEP_START;
		mRequestConfirmCodeButton.setText("验证手机号码");
		mRequestConfirmCodeButton.setEnabled(true);
		mRequestConfirmCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptVerifyPhone();
			}
		});
		mNextButton.setEnabled(false);
	}

	private void setStateVerifingPhone() {
		resetStep = RESET_STEP_VERIFY_PHONE;
		mRequestConfirmCodeButton.setText("验证手机号码中");
		mRequestConfirmCodeButton.setEnabled(false);
		mNextButton.setEnabled(false);
	}

	private void setStateRequestCode() {
		resetStep = RESET_STEP_REQUEST_CODE;
		// Cancels any running countdown so its ticks cannot overwrite the button text set below.
		if (mCountDownTimer != null)
			mCountDownTimer.cancel();

		mRequestConfirmCodeButton.setText("获取验证码");
		mRequestConfirmCodeButton.setEnabled(true);
		mRequestConfirmCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state change and timer start right after the request is sent, without
				// waiting for the reply. A failed reply cancels the timer and returns to this
				// state.
				if (tryToRequestConfirmCode()) {
					requestConfirmCode();
					setStateEnterCode();
					mCountDownTimer = new CountDownTimer(60 * 1000, 1 * 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							// Shows whole seconds left. For example, 59500 ms left gives
							// 59500/1000 = 59, shown as "59秒".
							mRequestConfirmCodeButton
									.setText(millisUntilFinished / 1000 + "秒");
						}

						@Override
						public void onFinish() {
							// After 60 seconds the request button comes back with this state's
							// listener still attached, so another code can be requested.
							mRequestConfirmCodeButton.setText("获取验证码");
							mRequestConfirmCodeButton.setEnabled(true);
						}
					}.start();
				}
			}
		});
		mNextButton.setEnabled(false);
	}

	private void setStateEnterCode() {
		resetStep = RESET_STEP_ENTER_CODE;
		// The request button stays disabled while the countdown runs, so only the next button
		// accepts input.
		mRequestConfirmCodeButton.setEnabled(false);
		mNextButton.setEnabled(true);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptToVerifyConfirmCode();
			}
		});
	}

	private void setStateVerifingCode() {
		resetStep = RESET_STEP_VERIFY_CODE;
		// mCountDownTimer is non-null here, because the next button can only be enabled after a
		// code request has created the timer.
		mCountDownTimer.cancel();
		mRequestConfirmCodeButton.setText("获取验证码");
		mRequestConfirmCodeButton.setEnabled(false);
		mNextButton.setEnabled(false);
	}

	private void setStateEnterPassword() {
		resetStep = RESET_STEP_ENTER_PASSWORD;
		mDoneButton.setEnabled(true);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Enter the sending state first so a validation error can re-enable the button.
				setStateSendingPassword();
				attemptToResetPassword();
			}
		});
	}

	private void setStateSendingPassword() {
		resetStep = RESET_STEP_SEND_PASSWORD;
		mDoneButton.setEnabled(false);
	}

	private void attemptVerifyPhone() {
		// Reset errors.
		mUserNameView.setError(null);
		mPhoneView.setError(null);
		// Store values at the time of the attempt.
		mUserName = mUserNameView.getText().toString();
		mPhone = mPhoneView.getText().toString();

		// The username must be non-empty, and only then is the phone checked with
		// Utils.isLegalPhone. At most one error is shown per attempt.
		if (mUserName.length() <= 0) {
			mUserNameView.setError("请输入用户名");
			mUserNameView.requestFocus();
		} else if (!Utils.isLegalPhone(mPhone)) {
			mPhoneView.setError("请输入正确电话号码");
			mPhoneView.requestFocus();
		} else
			verifyPhone();
	}

	private String requestPhone_pid = null;

	private void verifyPhone() {
		// The id is stored before sending so that OnReceivedData can recognise the reply.
		requestPhone_pid = DuidUtil.getPid();
		DataExchangeUtil.requestPhoneFromUserName(this, Config.getVersion(),
				requestPhone_pid, mUserName);
		setStateVerifingPhone();
	}

	private boolean tryToRequestConfirmCode() {
		boolean can = true;
		mPhone = mPhoneView.getText().toString();
		if (!Utils.isLegalPhone(mPhone)) {
			mPhoneView.setError("请输入正确电话号码");
			mPhoneView.requestFocus();
			can = false;
		}

		return can;
	}

	private void requestConfirmCode() {
		requireConfirmCode_pid = DuidUtil.getDuid();
		DataExchangeUtil.requestConfirmCode(this, 600,
				Config.getVersion(), requireConfirmCode_pid, mPhone);
	}

	private void attemptToVerifyConfirmCode() {
		mConfirmCodeView.setError(null);
		mConfirmCode = mConfirmCodeView.getText().toString();
		// An empty code is rejected locally without contacting the server.
		if (mConfirmCode == null || mConfirmCode.length() <= 0) {
			mConfirmCodeView.setError("填写您收到的确认码");
			mConfirmCodeView.requestFocus();
		} else {
			verifyConfirmCode();
			// Right after the code is sent, the buttons are disabled and the timer is cancelled,
			// so the code cannot be sent twice while it is checked.
			setStateVerifingCode();
		}

	}

	private void verifyConfirmCode() {
		verfifyConfirmCode_pid = DuidUtil.getPid();
		DataExchangeUtil.verifyConfirmCode(this,
				601,
				Config.getVersion(), verfifyConfirmCode_pid, mPhone, mConfirmCode);
	}

	private void attemptToResetPassword() {
		mPassword1View.setError(null);
		mPassword2View.setError(null);
		mPassword1 = mPassword1View.getText().toString();
		mPassword2 = mPassword2View.getText().toString();

		// A mismatch is reported first; Utils.isLegalPassword is checked only when both entries
		// agree. Either error calls setStateEnterPassword to undo the disabling done before this
		// method ran.
		if (!mPassword1.equals(mPassword2)) {
			mPassword1View.setError("密码输入不一致，请检查");
			mPassword1View.requestFocus();
			setStateEnterPassword();
		} else if (mPassword1.equals(mPassword2)
				&& !Utils.isLegalPassword(mPassword1)) {
			mPassword1View.setError("请输入至少6位的密码");
			mPassword1View.requestFocus();
			setStateEnterPassword();
		} else
			resetPassword();
	}

	private void resetPassword() {
		resetPassword_pid = DuidUtil.getDuid();
		// Sends the first password entry together with the phone number that received the code.
		DataExchangeUtil.resetPasswordWithPhone(this, Config.getVersion(),
				resetPassword_pid, null, mPassword1, mPhone);
	}

	private void gotoPrevious() {
		mFlipperView.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_in));
		mFlipperView.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_out));
		mFlipperView.showPrevious();
		setStateRequestCode();
	}

	private void gotoNextStep() {
		mFlipperView.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_in));
		mFlipperView.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_out));
		mFlipperView.showNext();
		// Marks the password page so the back button navigates back instead of finishing.
		resetStep = RESET_STEP_ENTER_PASSWORD;
	}

	@Override
	public void OnReceivedData(String result) {
		Log.d("password", result);
		// Replies are routed by the id they echo back. A successful reply whose id matches none of
		// the stored ids changes nothing.
		if (DataExchangeUtil.isResultSuccess(result)) {
			String pid = DataExchangeUtil.getPid(result);
			if (requestPhone_pid != null
					&& pid.equalsIgnoreCase(requestPhone_pid)) {
				String tPhone = getPhone(result);
				// The number the server holds for the username must match the typed one, ignoring
				// case, before a code can be requested.
				if (tPhone.equalsIgnoreCase(mPhone)) {
					setStateRequestCode();
				} else {
					UiHelper.toast(this, "您输入的号码和个人信息中的号码不一致");
					setStateStart();
				}
			} else if (requireConfirmCode_pid != null
					&& pid.equalsIgnoreCase(requireConfirmCode_pid)) {
				setStateEnterCode();
			} else if (verfifyConfirmCode_pid != null
					&& pid.equalsIgnoreCase(verfifyConfirmCode_pid)) {
				gotoNextStep();
				setStateEnterPassword();
			} else if (resetPassword_pid != null
					&& pid.equalsIgnoreCase(resetPassword_pid)) {
				UiHelper.toast(this, "重置密码成功！");
				goLogin();
			}

		} else {
			String pid = DataExchangeUtil.getPid(result);
			UiHelper.toast(this, DataExchangeUtil.getError(result).description);
			if (pid != null) {
				if (requestPhone_pid != null
						&& pid.equalsIgnoreCase(requestPhone_pid)) {
					setStateStart();
				} else if (requireConfirmCode_pid != null
						&& pid.equalsIgnoreCase(requireConfirmCode_pid)) {
					// The code request failed, so the countdown stops and the request button is
					// re-armed.
					mCountDownTimer.cancel();
					setStateRequestCode();
				} else if (verfifyConfirmCode_pid != null
						&& pid.equalsIgnoreCase(verfifyConfirmCode_pid)) {
					// A wrong code re-arms the request button and keeps the next button on. The
					// user can then retry the same code or ask for a new one.
					mCountDownTimer.cancel();
					setStateRequestCode();
					mNextButton.setEnabled(true);
				} else if (resetPassword_pid != null
						&& pid.equalsIgnoreCase(resetPassword_pid)) {
					// A failed reset re-enables the done button so the user can try again.
					setStateEnterPassword();
				}
			} else {
				// A failed reply without an id cannot be tied to a request, so the flow falls back
				// to the username check.
				setStateStart();
			}

		}
	}

	private String getPhone(String result) {
		// Reads content.phone from the reply. Returns null when the JSON fails to parse or lacks
		// that path.
		String phone = null;
		try {
			JSONObject obj = new JSONObject(result);
			JSONObject subObj = obj.getJSONObject("content");
			phone = subObj.getString("phone");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phone;
	}

	private void goLogin() {
		// With FLAG_ACTIVITY_CLEAR_TOP, a LoginActivity already in the task is brought forward and
		// the activities above it are closed; this one is then finished.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
