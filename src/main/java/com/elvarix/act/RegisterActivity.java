/*
 * Runs a phone-based sign-up: request an SMS confirmation code, verify it, register the account,
 * then log in with the same credentials. Each server request is tagged with a fresh id stored in
 * one of the *_pid fields. OnReceivedData is the single callback for all replies, and it compares
 * the reply's id with those fields to tell which request it answers. The Done button only sends
 * the verify request; a successful verify triggers validation and the register request, and a
 * successful register triggers the login request. After login, the stored user info decides
 * between the home screen and the profile screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

public class RegisterActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {

    private EditText mPhoneView;
    private EditText mUserNameView;
    private EditText mPasswordView;
    private EditText mConfirmCodeView;
    private String mPhone;
    private String mUserName;
    private String mPassword;
    private String mConfirmCode;
    /**
     * Tag shown at the right end of an input that looks valid; drawableErrorTag marks a code or
     * user name the server rejected.
     */
    private Drawable drawableOkTag;
    private Drawable drawableErrorTag;
    /**
     * registerStep only selects how an error 404 reply is handled and whether Back closes the
     * screen. It is REGISTER_STEP_2 while a register request is in flight.
     */
    private static final int REGISTER_STEP_1 = 1;
    private static final int REGISTER_STEP_2 = REGISTER_STEP_1 + 1;
    private static final int REGISTER_STEP_3 = REGISTER_STEP_2 + 1;
    private int registerStep = REGISTER_STEP_1;
    private ProgressDialog pd;
    private Button mRequestConfirmCodeButton;
    private Button mDoneButton;
    /**
     * Ids of the latest confirm-code, verify, register and login requests. A reply is routed by
     * comparing its id case-insensitively with these, and a field that is still null never
     * matches.
     */
    private String requireConfirmCode_pid;
    private String verfifyConfirmCode_pid;
    private String register_pid;
    private String loginDirectly_pid;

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
        // Stops the countdown so its ticks no longer touch the button, and dismisses the progress
        // dialog so it does not outlive the screen.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void initHeader() {
        setHeaderTitle("注册");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is ignored while the register request is pending.
                if (registerStep != REGISTER_STEP_2) {
                    finish();
                }
            }
        });
    }

    private void initWidgets() {
        // initRegister1 wires the request button and the input hint tags; initRegister2 wires the
        // Done button.
        initRegister1();
        initRegister2();
    }

    private void initRegister1() {
        drawableOkTag = getResources().getDrawable(R.drawable.ok_tag);
        drawableErrorTag = getResources().getDrawable(R.drawable.error_tag);
        mPhoneView = (EditText) findViewById(R.id.register_telphone);
        mRequestConfirmCodeButton = (Button) findViewById(R.id.register_request);
        mConfirmCodeView = (EditText) findViewById(R.id.register_confirm_code);
        mUserNameView = (EditText) findViewById(R.id.register_confirm_username);
        mPasswordView = (EditText) findViewById(R.id.register_confirm_password);
        mRequestConfirmCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptToRequestConfirmCode();
            }
        });

        mPhoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The tag is only a hint; the same phone check is repeated when a button is
                // pressed.
                if (Utils.getFormalPhoneNumber(charSequence.toString()) != null) {
                    mPhoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
                } else {
                    mPhoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mConfirmCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Shows the ok tag from four characters on, while verification itself only
                // requires a non-empty code.
                if (charSequence.length() > 3) {
                    mConfirmCodeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
                } else {
                    mConfirmCodeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mUserNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // The tag is set before every change and then cleared in onTextChanged when the
                // field ends up empty.
                mUserNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() != 0 && charSequence != null) {
                    mUserNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
                } else {
                    mUserNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The tag appears from six characters on; the rule that actually applies is
                // Utils.isLegalPassword, checked in attemptToRegister.
                if (charSequence.length() < 6) {
                    mPasswordView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                } else {
                    mPasswordView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableOkTag, null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void attemptToRequestConfirmCode() {
        boolean isReady = true;
        View v = null;
        // Reset errors.
        mPhoneView.setError(null);

        // Stores the normalized phone number in mPhone for the request; a null result means the
        // text is not accepted as a phone number.
        mPhone = Utils.getFormalPhoneNumber(mPhoneView.getText().toString());
        if (mPhone == null) {
            v = mPhoneView;
            mPhoneView.setError("请填入正确的手机号码");
            isReady = false;
        }

        if (isReady) {
            requestConfirmCode();
        } else {
            v.requestFocus();
        }
    }

    private CountDownTimer countDownTimer;

    private void requestConfirmCode() {
        // The button stays disabled until the countdown finishes or the server rejects the
        // request.
        mRequestConfirmCodeButton.setEnabled(false);
        // Kept in pd so that OnReceivedData can close it when any reply arrives.
        pd = UiHelper.showProgressDialog(this, "处理中……", false);
        // Cancelling the older timer prevents two timers from writing the button label.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Counts 60 seconds in 1-second ticks. For example, millisUntilFinished 41500 shows "41秒"
        // because the division truncates.
        countDownTimer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mRequestConfirmCodeButton.setText(String.valueOf(millisUntilFinished / 1000L + "秒"));
            }

            @Override
            public void onFinish() {
                mRequestConfirmCodeButton.setEnabled(true);
                mRequestConfirmCodeButton.setText(R.string.request_confirm_code);
            }
        }.start();
        requireConfirmCode_pid = DuidUtil.getDuid();
        // Sent with request code 600; the reply comes back through OnReceivedData.
        DataExchangeUtil.requestConfirmCode(this, 600, Config.getVersion(), requireConfirmCode_pid, mPhone, true);
    }

    private void resetCountDownTimer(){
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
        // Only the label is restored here; the caller re-enables the button.
        mRequestConfirmCodeButton.setText(getResources().getString(R.string.request_confirm_code));
    }

    private void attemptToVerifyConfirmCode() {
        boolean isReady = true;
        View v = null;
        // Reset errors.
        mConfirmCodeView.setError(null);

        mConfirmCode = mConfirmCodeView.getText().toString();
        // The phone is read again because it may have been edited after the code was requested.
        mPhone = Utils.getFormalPhoneNumber(mPhoneView.getText().toString());
        if (mConfirmCode == null || mConfirmCode.length() <= 0) {
            mConfirmCodeView.setError("填写您收到的确认码");
            v = mConfirmCodeView;
            isReady = false;
        }
        // Checked after the code, so when both checks fail the phone field gets the focus.
        if (mPhone == null) {
            v = mPhoneView;
            mPhoneView.setError("请填入正确的手机号码");
            isReady = false;
        }
        if (isReady) {
            verifyConfirmCode();
        } else {
            v.requestFocus();
        }
    }

    private void verifyConfirmCode() {
        verfifyConfirmCode_pid = DuidUtil.getPid();
        // Sent with request code 601; a successful reply leads to attemptToRegister.
        DataExchangeUtil.verifyConfirmCode(this, 601, Config.getVersion(), verfifyConfirmCode_pid, mPhone, mConfirmCode);
    }

    private void initRegister2() {
        mUserNameView = (EditText) findViewById(R.id.register_confirm_username);
        mPasswordView = (EditText) findViewById(R.id.register_confirm_password);
        mDoneButton = (Button) findViewById(R.id.register_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done starts with verification; registration follows only after the server
                // accepts the code.
                attemptToVerifyConfirmCode();
            }
        });
    }

    private void attemptToRegister() {
        View v = null;
        // Reset errors.
        mPasswordView.setError(null);
        mUserNameView.setError(null);

        // Lower-cased before validation and sending, so "Alice" registers as "alice"; the same
        // value is later used for login and stored with the login status.
        mUserName = mUserNameView.getText().toString().toLowerCase();
        mPassword = mPasswordView.getText().toString();
        boolean isReady = true;
        if (!Utils.isLegalPassword(mPassword)) {
            isReady = false;
            mPasswordView.setError(getResources().getString(R.string.register_password_hint));
            v = mPasswordView;
        }

        // Checked after the password, so when both checks fail the user name field gets the focus.
        if (!Utils.isLegalUserName(mUserName)) {
            isReady = false;
            mUserNameView.setError(getResources().getString(R.string.register_user_name_hint));
            v = mUserNameView;
        }

        if (isReady) {
            register();
        } else {
            v.requestFocus();
        }
    }

    private void register() {
        mDoneButton.setEnabled(false);
        // Set before sending so that Back is blocked and an error 404 re-enables Done.
        registerStep = REGISTER_STEP_2;
        // Reuses the dialog created for the code request if there is one, since OnReceivedData
        // only cancelled it.
        if (pd == null) {
            pd = UiHelper.showProgressDialog(this, "处理中……", false);
        } else {
            pd.show();
        }

        register_pid = DuidUtil.getDuid();
        // Sent with request code 60, together with the phone number that was checked during
        // verification.
        DataExchangeUtil.register(this, 60, Config.getVersion(), register_pid, mUserName, mPassword, mPhone);
    }

    private void gotoUserProfile() {
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of the profile screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void OnReceivedData(String data) {
        Log.d("tg", data);
        // Every reply, successful or not, closes the dialog first.
        if (pd != null) {
            pd.cancel();
        }
        // An empty reply is treated as a bad code whatever request it answers, and no button is
        // re-enabled.
        if (data == null || data.length() <= 0) {
            Toast.makeText(this, "验证码无效，请重新获取验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (DataExchangeUtil.isResultSuccess(data)) {
            // Nothing more happens after a successful code request; the countdown keeps the button
            // disabled.
            if (requireConfirmCode_pid != null && requireConfirmCode_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                Log.d("tg", "request confirm code success");

            } else if (verfifyConfirmCode_pid != null && verfifyConfirmCode_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                Log.d("tg", "verify confirm code success");
                attemptToRegister();
            } else if (register_pid != null && register_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                // Step 3 makes a later error 404 send the user to the login screen.
                registerStep = REGISTER_STEP_3;
                loginDirectly();
            } else if (loginDirectly_pid != null && loginDirectly_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                // Stores the profile, the login token, the uid and the doctor uid, then schedules
                // plans and events before choosing the next screen.
                Config.setUserInfo(DataExchangeUtil.getUserInforFromDownloadUserInfor(data));
                Config.setLogonStatus(this, mUserName, DataExchangeUtil.getTokenFromLogin(data), DataExchangeUtil.getUidFromLogin(data), DataExchangeUtil.getDoctorUidFromLogin(data));
                AlarmUtil.initPlanAndEvent(this.getApplicationContext());
                // Complete user info goes straight to home; otherwise the user fills in the
                // profile first.
                if (Utils.isUserInfoCompleted(Config.getUserInfo())) {
                    goHome();
                } else {
                    gotoUserProfile();
                }
            }
        } else {
            ErrorMessage error = DataExchangeUtil.getError(data);
            UiHelper.toast(this, error.description);
            // Error 404 is handled by registerStep alone, so the id-specific branches below never
            // run for it. For example, a 404 to a code request at step 1 re-enables the button
            // while the countdown keeps running.
            if (error.code == 404) {
                if (registerStep == REGISTER_STEP_1) {
                    mRequestConfirmCodeButton.setEnabled(true);
                } else if (registerStep == REGISTER_STEP_2) {
                    mDoneButton.setEnabled(true);
                    registerStep = REGISTER_STEP_1;
                } else if (registerStep == REGISTER_STEP_3) {
                    goLogin();
                }
            } else if (requireConfirmCode_pid != null && requireConfirmCode_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                // Lets the user ask for a new code at once instead of waiting for the countdown.
                mRequestConfirmCodeButton.setEnabled(true);
                resetCountDownTimer();
            } else if (verfifyConfirmCode_pid != null && verfifyConfirmCode_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                Log.d("tg", "verify confirm code wrong");
                // Marks the code field as wrong and allows a new code request even if the
                // countdown has not finished.
                mConfirmCodeView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableErrorTag, null);
                mRequestConfirmCodeButton.setEnabled(true);
            } else if (register_pid != null && register_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                // Marks the user name as rejected and returns to step 1, so Done can be pressed
                // again.
                mUserNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableErrorTag, null);
                mDoneButton.setEnabled(true);
                registerStep = REGISTER_STEP_1;
            } else if (loginDirectly_pid != null && loginDirectly_pid.equalsIgnoreCase(DataExchangeUtil.getPid(data))) {
                // If the automatic login fails, the user is sent to the login screen to sign in by
                // hand.
                goLogin();
            }
        }
    }

    private void loginDirectly() {
        loginDirectly_pid = DuidUtil.getDuid();
        // commit writes both flags synchronously, so they are stored before the login request is
        // sent.
        Config.getSP().edit().putBoolean("registered_tag", true).putBoolean("registered_tag_for_userguide", true).commit();
        // Sent with request code 61, using the name and password just registered and the stored
        // device token.
        DataExchangeUtil.login(RegisterActivity.this, 61, Config.getVersion(), loginDirectly_pid, mUserName, mPassword, Config.getDeviceToken());
    }

    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK ends the whole task, so Back from the home screen does not
        // return to sign-up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void goLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
