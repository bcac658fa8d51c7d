/*
 * Walks the current user (Config.getUid) through binding a phone number and then a user name and
 * password, all on one screen. Tapping the request button uploads the phone number, asks the
 * server for a confirmation code and starts a 60-second cooldown, while tapping done sends the
 * code for verification. Every server reply arrives in OnReceivedData, which tells the three
 * requests apart by comparing the reply's pid with the pid saved when each request was sent. A
 * verified code moves straight on to checking and sending the name and password, and success there
 * stores the name, points the push alias at it and closes the screen.
 */
package com.elvarix.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.net.Net;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CompleteUserdataActivity extends BaseActivity implements OnReceivedDataFromHttpUtil{
	
	private ProgressDialog pd;
	
	private EditText mPhoneView;
	private EditText mConfirmCodeView;
	private EditText mUserNameView;
	private EditText mPasswordView;
	private String mPhone;
	private String mConfirmCode;
	private String mUserName;
	private String mPassword;
	private Button mRequestConfirmCodeButton;
	private Button mDoneButton;
	private TextView mTitleView;
	
	private Drawable drawableOkTag;	
	private Drawable drawableErrorTag;
	
	/**
	 * Steps of the flow; registerStep decides which button a 404 failure reenables in
	 * OnReceivedData.
	 */
	private static final int REGISTER_STEP_1 = 1;
	private static final int REGISTER_STEP_2 = 2;
	private static final int REGISTER_STEP_3 = 3;
	
	private int registerStep = REGISTER_STEP_1;
	private CountDownTimer countDownTimer;	
	
	/**
	 * Ids of the latest request of each kind, compared case-insensitively with the pid in each
	 * reply to route it; each stays null until its request is sent, so a reply cannot match a
	 * request that was never made.
	 */
	private String requireConfirmCode_pid;
	private String verfifyConfirmCode_pid;
	private String setUserNameAndPassword_pid;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_register);
		initHeader();
		initWidgets();
	}
	
	@Override
	protected void onDestroy() {
		// The countdown is cancelled so its ticks stop rewriting the button of a destroyed screen.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void initHeader() {
		setHeaderTitle("账号和密码");
		showLeftButton("返回",new OnClickListener() {
			@Override
			public void onClick(View view) {
				CompleteUserdataActivity.this.finish();
			}
		});
	}	
	
	
	private void initWidgets() {				
		drawableOkTag = getResources().getDrawable(R.drawable.ok_tag);
		drawableErrorTag = getResources().getDrawable(R.drawable.error_tag);
		
		mPhoneView = (EditText) findViewById(R.id.register_telphone);
		mRequestConfirmCodeButton = (Button)findViewById(R.id.register_request);
		mConfirmCodeView = (EditText) findViewById(R.id.register_confirm_code);
		mUserNameView = (EditText) findViewById(R.id.register_confirm_username);
		// The longer hint, describing the allowed characters, shows only while the field has
		// focus.
		mUserNameView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					((EditText)v).setHint("用户名(仅限由数字、英文和符号组成)");
				}else {
					((EditText)v).setHint("用户名");;
				}
			}
		});
		mPasswordView = (EditText) findViewById(R.id.register_confirm_password);
		mDoneButton = (Button)findViewById(R.id.register_done);
		mTitleView = (TextView)findViewById(R.id.txt_register_title);
		mTitleView.setText("完善资料");
		
		mDoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				attemptToVerifyConfirmCode();
			}
		});
		
		mRequestConfirmCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptToRequestConfirmCode();
			}
		});
		
		mPhoneView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
				// The field gets a tick as soon as Utils.getFormalPhoneNumber accepts the text and
				// loses it when it stops doing so; no error mark is set here.
				if(Utils.getFormalPhoneNumber(s.toString()) != null) {
					mPhoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
				}else {
					mPhoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mConfirmCodeView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Four or more characters earn the tick, e.g. "123" shows none and "1234" shows
				// it; the server still decides whether the code is right.
				if(s.length() > 3) {
					mConfirmCodeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
				}else {
					mConfirmCodeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mUserNameView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() == 0 || s == null) {
					mUserNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				}else {
					mUserNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mPasswordView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Six characters earn the tick here, but the rule that blocks submission is
				// Utils.isLegalPassword, checked on submit.
				if(s.length() < 6) {
					mPasswordView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
				}else {
					mPasswordView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}
	
	/**
	 * Both checks run so each bad field gets its error at once; the phone check comes last, so
	 * when both fail the focus lands on the phone field, and v is always set whenever isReady
	 * becomes false.
	 */
	private void attemptToVerifyConfirmCode() {
		mConfirmCodeView.setError(null);		
		mConfirmCode = mConfirmCodeView.getText().toString();
		// The phone is read again here, so a number edited after requesting the code is the one
		// sent for verification.
		mPhone = Utils.getFormalPhoneNumber(mPhoneView.getText().toString());
		
		boolean isReady = true;
		View v = null;
		
		if(mConfirmCode == null || mConfirmCode.length() <= 0) {
			isReady = false;
			mConfirmCodeView.setError("填写您收到的确认码");
			v= mConfirmCodeView;
		}
		
		if(mPhone == null) {
			v = mPhoneView;
			mPhoneView.setError("请填入正确的手机号码");
			isReady = false;
		}
		
		if(isReady) {
			verifyConfirmCode();
		}else {
			v.requestFocus();
		}
	}
	
	private void verifyConfirmCode() {		
		// Saved before sending so the reply can be matched in OnReceivedData.
		verfifyConfirmCode_pid = DuidUtil.getPid();
		DataExchangeUtil.verifyConfirmCode(this,601,Config.getVersion(),
				verfifyConfirmCode_pid,mPhone,mConfirmCode);
	}
	
	private void attemptToSetUserNameAndPassword() {
		mPasswordView.setError(null);
		mUserNameView.setError(null);
		// The name is lower-cased before validation and sending, so "Tom" is checked and sent as
		// "tom".
		mUserName = mUserNameView.getText().toString().toLowerCase();
		mPassword = mPasswordView.getText().toString();
		
		boolean isReady = true;
		View v = null;
		
		if(!Utils.isLegalPassword(mPassword)) {
			isReady = false;
			mPasswordView.setError(getResources().getString(R.string.register_password_hint));
			v = mPasswordView;
		}
		
		// Checked after the password so that, with both bad, the user name field takes focus.
		if(!Utils.isLegalUserName(mUserName)) {
			isReady = false;
			mUserNameView.setError(getResources().getString(R.string.register_user_name_hint));
			v = mUserNameView; 
		}
		
		if(isReady) {
			setUserNameAndPassword();
		}else {
			v.requestFocus();
		}
	}
	
	private void setUserNameAndPassword() {
		// Done stays disabled until a failure reply reenables it or the screen closes, blocking
		// duplicate submissions while the dialog is up.
		mDoneButton.setEnabled(false);
		// Reuses the dialog when one exists; pd may already have been created by
		// requestConfirmCode.
		if(pd==null) {
			pd = UiHelper.showProgressDialog(this, "处理中……", false);			
		}else {
			pd.show();
		}
		
		// This pid comes from getDuid, unlike the verify pid, which comes from getPid.
		setUserNameAndPassword_pid = DuidUtil.getDuid();		
		DataExchangeUtil.setUsernamePasswordForTrial3Party(this, 60,
				Config.getVersion(), setUserNameAndPassword_pid, mUserName, mPassword, Config.getUid());
	}
	
	private void attemptToRequestConfirmCode() {
		mPhoneView.setError(null);
		boolean isReady = true;
		View v = null;
		
		mPhone = Utils.getFormalPhoneNumber(mPhoneView.getText().toString());
		if(mPhone == null) {
			v = mPhoneView;
			mPhoneView.setError("请填入正确的手机号码");
			isReady = false;
		}
		
		if(isReady) {
			//upload the phone number, then request the confirm code
			Map<String, Object> data = new HashMap<String, Object>();
			// The phone number is uploaded as cellPhoneNumber before the code request; the code
			// request is sent right after without waiting for this upload.
			data.put("cellPhoneNumber", mPhone);
			Net.uploadBasicPersonalInfo(this, 63, 
					Config.getVersion(),DuidUtil.getPid(), Config.getToken(), data, null);
			
			requestConfirmCode();
		}else {
			v.requestFocus();
		}
	}

	private void requestConfirmCode() {
		// The button stays disabled for the whole countdown; onFinish or a failed request
		// reenables it.
		mRequestConfirmCodeButton.setEnabled(false);
		pd = UiHelper.showProgressDialog(this, "处理中……", false);

		// A previous timer is cancelled so two timers never race to write the button text.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(60 * 1000, 1000) {

			@Override
			public void onFinish() {
				mRequestConfirmCodeButton.setEnabled(true);
				mRequestConfirmCodeButton
						.setText(R.string.request_confirm_code);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds left by integer division: 45300 ms shows 45 with the seconds
				// suffix.
				mRequestConfirmCodeButton.setText(millisUntilFinished / 1000
						+ "秒");
			}
		};

		countDownTimer.start();

		requireConfirmCode_pid = DuidUtil.getDuid();
		
		DataExchangeUtil.requestConfirmCode(this,600,Config.getVersion(),
				requireConfirmCode_pid, mPhone,true);
	}
	
	@Override
	public void OnReceivedData(String result) {		
		Log.d("tg",result);
		
		// The dialog is dismissed for every reply, whichever request it answers.
		if(pd!=null)
			pd.cancel();
			
		if(result != null && result.length() > 0) {						
			// A successful code request needs nothing more since the countdown is already running;
			// a verified code moves to step 2 and immediately validates and sends name and
			// password; a saved name and password finishes the flow.
			if(DataExchangeUtil.isResultSuccess(result)) {
				if(requireConfirmCode_pid != null && requireConfirmCode_pid
						.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
					//request new confirm code succeed 
					Log.d("tg", "request confirm code success");
				}else if(verfifyConfirmCode_pid != null && verfifyConfirmCode_pid
						.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
					//verify confirm code succeed 
					Log.d("tg", "verify confirm code success");					
					registerStep = REGISTER_STEP_2;					
					attemptToSetUserNameAndPassword();
				}else if(setUserNameAndPassword_pid != null && setUserNameAndPassword_pid
						.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
					//set user name and password succeed 
					resetCurrentUsernameAndQuit();
				}
			}else {
				
				ErrorMessage error = DataExchangeUtil.getError(result);
				UiHelper.toast(this, error.description);
				
				// Any failed reply marks the confirmation-code field with the error tag, whichever
				// request failed.
				mConfirmCodeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableErrorTag, null);
				
				// A 404 is handled by step instead of by pid: step 1 reenables the request button,
				// step 2 the done button.
				if(error.code == 404) {
					if(registerStep == REGISTER_STEP_1) {
						mRequestConfirmCodeButton.setEnabled(true);
					}else if(registerStep == REGISTER_STEP_2) {
						mDoneButton.setEnabled(true);
					}
					
				}else {
					if(requireConfirmCode_pid != null && requireConfirmCode_pid
							.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
						//request new confirm code failed 
						mRequestConfirmCodeButton.setEnabled(true);
						// Stops the cooldown and restores the button label so a new code can be
						// requested at once.
						resetCountDownTimer();
					}else if(verfifyConfirmCode_pid != null && verfifyConfirmCode_pid
							.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
						//verify confirm code failed 
						Log.d("tg", "verify confirm code wrong");										
						// After a rejected code the request button is reenabled, even
						// mid-countdown, so a fresh code can be asked for.
						mRequestConfirmCodeButton.setEnabled(true);					
					}else if(setUserNameAndPassword_pid != null && setUserNameAndPassword_pid
							.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
						//set user name and password failed 
						mDoneButton.setEnabled(true);
					}
				}				
			}				
		}else {
			// An empty or null reply gets a toast; duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(this, "验证码已过期，请重新获取验证码", 0).show();
		}
	}
	
	private void resetCountDownTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Only the label is restored; enabling the button is left to the caller.
		mRequestConfirmCodeButton.setText(getResources().getString(
				R.string.request_confirm_code));
	}
	
	private void goHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TASK together with NEW_TASK drops every activity in the task, so back does not
		// return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	private void resetCurrentUsernameAndQuit() {
		// The new name becomes the stored user name before the push alias is set from it.
		Config.setUserName(mUserName);
		
		//reset jpush alias
		if(JPushInterface.isPushStopped(this)) {
			JPushInterface.resumePush(this);
		}
		// Push is resumed first if it had been stopped; the alias is the upper-cased name, e.g.
		// "tom" becomes "TOM", and the callback only logs whether code 0 came back.
		JPushInterface.setAlias(this, mUserName.toUpperCase(), new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				Log.d("jpush", "setAlias success = " + (code == 0) + "; alias = " + alias);
			}
		});
		// User type 1 is stored before the screen closes, and finish returns to the screen that
		// opened this one.
		Config.setUserType(1);
		finish();
	}
}
