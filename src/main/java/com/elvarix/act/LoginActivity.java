/*
 * Runs the login screen: it checks the typed account and password, sends requests through
 * DataExchangeUtil, and takes every server reply in OnReceivedData. Each request stores a fresh
 * pid in its own field, and OnReceivedData compares the reply's pid with those fields to decide
 * which step it answers. Trial and third-party replies carry server-issued credentials that go
 * back into login(). A login reply stores the logon status and starts the user-info download, and
 * that reply picks the next screen. A hidden tap gesture on the bare screen switches servers.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录功能类 登陆时，必须开启网络连接，对服务器进行验证
 */
public class LoginActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {
    public static final String HomeActivityEXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
    // 登陆不成功之前的View
    // 账号
    private EditText mAccountView;
    // 密码
    private EditText mPasswordView;
    // 账号清理按钮
    private ImageView mAccountClearView;
    // 密码清理按钮
    private ImageView mPasswordClearView;
    // 忘记密码
    private TextView mForgetPasswordTextView;
    // 版本
    private TextView mVersionView;
    // 注册
    private Button mRegisterButton;
    // 登录
    private Button mLoginButton;
    // 试用
    private Button mTrialButton;
    // QQ登录
    private View m3rdPartyQQ;
    // 新浪登录
    private View m3rdPartySinaWeibo;
    // 微信登录
    private View m3rdPartyWeixin;

    // 用户头像（因为一开始在抖动）
    private ImageView mHeaderView;
    // 抖动判断
    private ImageView mWaveView;
    /**
     * Frame animation taken from mWaveView's background; showLoginAnim starts it, and the success
     * and failure animations stop it.
     */
    private AnimationDrawable mADWave;

    // 登录等待
    private Dialog dialog;
    /**
     * Input dialog for a typed server address, opened from the server list; onDestroy dismisses it
     * if it is still showing.
     */
    private Dialog inputDialog;
    // 用户名。密码
    private String mUserName;
    private String mUserName3rd;
    /**
     * Holds either the typed password or the password that a trial or third-party reply returns
     * before login() is called again.
     */
    private String mPassword;
    /**
     * Pid of the latest login request; each call to login() replaces it, so only the reply to the
     * most recent attempt matches.
     */
    private String login_pid;
    /**
     * Pid of the latest user-info download; a reply with this pid ends the flow and chooses the
     * next screen.
     */
    private String downloadUserInfo_pid;
    /**
     * Pid of the latest third-party request; OnReceivedData checks it before the other pids.
     */
    private String mThirdParty_Pid;
    /**
     * The avatar shown now: the stored photo when the account text matches the saved user name,
     * otherwise the default head.
     */
    private Drawable mHeaderDrawable;
    /**
     * Decoded from Config.getUserInfoPhoto() in initWidgets; it stays null when there is no photo
     * or decoding throws, and then a matching account name sets a null image.
     */
    private Drawable mUsedDrawable;
    private Drawable mDefaultHeaderDrawable;
    /**
     * Pid of the latest trial request; a matching reply supplies a server-made username and
     * password.
     */
    private String mTrial_Pid;
    /**
     * Records which platform the latest third-party button chose.
     */
    private SHARE_MEDIA mPlatform;

    /** 获取友盟登录的控制器 */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    /** 测试服和生产服的切换 */
    private int TotalTicks = 7;
    final List<String> servers = new LinkedList<String>();
    /**
     * Time of the last counted ACTION_DOWN in onTouchEvent; 0 means no tap sequence is running.
     */
    private long multiClickTime = 0;
    /**
     * Number of taps in a row, each within 800 ms of the one before; reaching TotalTicks (7)
     * toggles the server.
     */
    private long ticks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        ZionApplication.addActivity(this);
        setContentView(R.layout.act_login_new);
        Log.d("jpush", "registertionid ===================== " + JPushInterface.getRegistrationID(this));
        // findViewById only works once setContentView has inflated the layout, so widget setup
        // must follow it.
        initWidgets();
        initServerChange();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("tg", "Login onDestroy");
        // Dismissing here keeps a progress or input dialog window from outliving the destroyed
        // activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
        }
    }

    /**
     * 初始化账号信息
     */
    private void initHeader() {
        setHeaderTitle("欢迎使用医随访");
    }

    /**
     * 初始化界面元素
     */
    private void initWidgets() {
        mHeaderView = (ImageView) findViewById(R.id.login_user_icon);
        // The default head is kept apart so afterTextChanged can switch back to it when the
        // account text no longer matches.
        mDefaultHeaderDrawable = getResources().getDrawable(R.drawable.head_no);
        mHeaderDrawable = mDefaultHeaderDrawable;
        // Any exception while decoding the stored photo string is only printed, so the default
        // head stays in place.
        if (!TextUtils.isEmpty(Config.getUserInfoPhoto())) {
            try {
                mUsedDrawable = ImgUtil.BitmapToDrawable(this, ImgUtil.stringToBitmap(Config.getUserInfoPhoto()));
                mHeaderDrawable = mUsedDrawable;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHeaderView.setImageDrawable(mHeaderDrawable);
        mWaveView = (ImageView) findViewById(R.id.login_wave);
        // The wave stays hidden until showLoginAnim shows it.
        mWaveView.setVisibility(View.INVISIBLE);
        // The cast requires the layout to give login_wave an AnimationDrawable background; any
        // other drawable throws ClassCastException here.
        mADWave = (AnimationDrawable) mWaveView.getBackground();
        mAccountView = (EditText) findViewById(R.id.login_account);
        mAccountClearView = (ImageView) findViewById(R.id.login_account_clear);
        mAccountClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountView.setText("");
            }
        });
        // Both clear buttons start hidden; the focus listeners below show them only while their
        // field has focus.
        mAccountClearView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(Config.getUserName())) {
            // The saved name is filled in before the TextWatcher is added, so this setText does
            // not run afterTextChanged; the stored photo chosen above stays in place.
            mAccountView.setText(Config.getUserName());
        }
        mAccountView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The match trims the text and ignores case; for example, a saved name "Alice" and
                // typed text " alice " show the stored photo, while "Alic" shows the default head.
                String content = s.toString().trim();
                if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(Config.getUserName())
                        && content.equalsIgnoreCase(Config.getUserName())) {
                    mHeaderDrawable = mUsedDrawable;
                } else {
                    mHeaderDrawable = mDefaultHeaderDrawable;
                }
                mHeaderView.setImageDrawable(mHeaderDrawable);
            }
        });
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mPasswordClearView = (ImageView) findViewById(R.id.login_password_clear);
        mPasswordClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordView.setText("");
            }
        });
        mPasswordClearView.setVisibility(View.GONE);
        // The account and password focus listeners each show their clear button only while that
        // field has focus.
        mAccountView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAccountClearView.setVisibility(View.VISIBLE);
                } else {
                    mAccountClearView.setVisibility(View.GONE);
                }
            }
        });
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPasswordClearView.setVisibility(View.VISIBLE);
                } else {
                    mPasswordClearView.setVisibility(View.GONE);
                }

            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Go action starts the same validation as the login button.
                if (id == EditorInfo.IME_ACTION_GO) {
                    goLogin();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs after goLogin.
                return false;
            }
        });

        mForgetPasswordTextView = (TextView) findViewById(R.id.login_forget_password);
        // All clickable views share mClickListener, which switches on the view id and not on the
        // field that holds the view.
        mForgetPasswordTextView.setOnClickListener(mClickListener);
        mRegisterButton = (Button) findViewById(R.id.login_button);
        mLoginButton = (Button) findViewById(R.id.login_register_button);
        mTrialButton = (Button) findViewById(R.id.login_try_button);
        // Because dispatch is by id, R.id.login_button runs goLogin and R.id.login_register_button
        // runs goRegister, whichever field holds them.
        mRegisterButton.setOnClickListener(mClickListener);
        mLoginButton.setOnClickListener(mClickListener);
        mTrialButton.setOnClickListener(mClickListener);
        m3rdPartyQQ = findViewById(R.id.login_qq);
        m3rdPartySinaWeibo = findViewById(R.id.login_sina);
        m3rdPartyWeixin = findViewById(R.id.login_weixin);
        m3rdPartyQQ.setOnClickListener(mClickListener);
        m3rdPartySinaWeibo.setOnClickListener(mClickListener);
        m3rdPartyWeixin.setOnClickListener(mClickListener);
        mVersionView = (TextView) findViewById(R.id.login_version);
        // The same version text is set again after each server switch, so it shows the server now
        // in use.
        mVersionView.setText(Config.getVersion());
    }

    /**
     * An activity gets only the touches that no view consumed, so these gestures count only on
     * bare screen areas.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps at 0, 500 and 1100 ms count 1, 2, 3; a tap 900 ms after the previous one resets
            // the count to 1.
            if (multiClickTime == 0) {
                multiClickTime = System.currentTimeMillis();
                ticks++;
                Log.d("login", "次数 " + ticks + " " + multiClickTime);
            } else {
                Log.d("login", "次数 " + ticks + " " + (System.currentTimeMillis() - multiClickTime));
                if (System.currentTimeMillis() - multiClickTime < 800) {
                    ticks++;
                    multiClickTime = System.currentTimeMillis();
                    Log.d("login", "次数 " + ticks);
                } else {
                    ticks = 1;
                    multiClickTime = System.currentTimeMillis();
                }
                // On the seventh quick tap the flag read from the shared preferences (default
                // true) picks the branch: true calls changeToReleaseServer(false, 0), false calls
                // changeToReleaseServer(true, -1). The counter then goes back to 0.
                if (ticks == TotalTicks) {

                    boolean start_to_releas = Config.getSP().getBoolean("is_Release_Server", true);
                    if (start_to_releas) {
                        Config.changeToReleaseServer(false, 0);
                    } else {
                        Config.changeToReleaseServer(true, -1);
                    }
                    mVersionView.setText(Config.getVersion());
                    ticks = 0;
                    multiClickTime = 0;
                }
            }
        }
        // Each counted DOWN resets multiClickTime, so this fires when a finger is held for more
        // than 2000 ms before lifting. A seventh tap sets multiClickTime to 0 and skips this
        // check.
        if (event.getAction() == MotionEvent.ACTION_UP && multiClickTime != 0
                && System.currentTimeMillis() - multiClickTime > 2000) {
            ticks = 0;
            // multiClickTime stays non-zero after the dialog opens, so the next tap continues
            // counting from 0 rather than starting a new sequence.
            multiClickTime = System.currentTimeMillis();
            dialog = UiHelper.showSelectPhotoDialog(this,
                    new String[]{"http://192.168.31.170:8000", "http://192.168.31.248:8000", "输入我的本地网址"},
                    new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // List positions 0 and 1 pass indexes 1 and 2, position 2 asks for an
                            // address and passes index 3, and any other position passes index 0.
                            switch (position) {
                                case 0:

                                    Config.changeToReleaseServer(false, 1);
                                    break;
                                case 1:
                                    Config.changeToReleaseServer(false, 2);
                                    break;
                                case 2:
                                    inputDialog = UiHelper.showInputDialog(LoginActivity.this, "请输入你的网址：",
                                            new UiHelper.DialogCallback() {

                                                @Override
                                                public void onDialogDone(Object[] result) {
                                                    // The first dialog result is cast to String and
                                                    // stored in Config.LOCAL_DEV_M before the switch to
                                                    // index 3 that reads it.
                                                    Config.LOCAL_DEV_M = (String) result[0];
                                                    Config.changeToReleaseServer(false, 3);
                                                    mVersionView.setText(Config.getVersion());
                                                }
                                            });
                                    break;
                                case 3:
                                case 4:
                                default:
                                    Config.changeToReleaseServer(false, 0);
                                    break;
                            }
                            // For position 2 this runs right away, before any address is typed, so
                            // the callback sets the version text again once input arrives.
                            mVersionView.setText(Config.getVersion());
                            dialog.dismiss();
                            // Setting the field to null matters because showProgress reuses a
                            // non-null dialog; without this it would show the server list again
                            // instead of a progress dialog.
                            dialog = null;
                        }
                    }, mVersionView);
        }

        // Every touch is consumed, including moves and other actions that these checks ignore.
        return true;
    }

    private void initServerChange() {
        // These two labels are the only entries ever added to servers.
        servers.add("生产服务器");
        servers.add("测试服务器");
    }

    /** listener */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_forget_password:
                    goForgot();
                    break;
                case R.id.login_button:
                    // The user type set here steers navigation in OnReceivedData: 1 here, 2 for
                    // trial, 3 for third-party sign-in.
                    Config.setUserType(1);
                    goLogin();
                    break;
                case R.id.login_register_button:
                    goRegister();
                    break;
                case R.id.login_try_button:
                    Config.setUserType(2);
                    goTrial();
                    // Disabling the button blocks repeat trial requests; only the JSON-failure
                    // paths in OnReceivedData enable it again.
                    v.setEnabled(false);
                    break;
                case R.id.login_qq: {
                    Config.setUserType(3);
                    mPlatform = SHARE_MEDIA.QQ;
                    // The QQ handler is registered with the social SDK before doOauthVerify, so
                    // that call can use it.
                    UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(LoginActivity.this, "YOUR_QQ_APP_ID",
                            "YOUR_QQ_APP_KEY");
                    qqSsoHandler.addToSocialSDK();
                    // Sign-in takes two steps: doOauthVerify returns a bundle with uid and
                    // access_token, then getPlatformInfo returns the profile, and only status 200
                    // with non-null info continues.
                    mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            UiHelper.toastLong(LoginActivity.this, "授权错误");
                        }

                        @Override
                        public void onComplete(final Bundle value, SHARE_MEDIA platform) {
                            UiHelper.toastLong(LoginActivity.this, "授权完成");
                            // 获取uid
                            Set<String> tkeys = value.keySet();
                            // The bundle's key names are joined and logged for debugging only;
                            // nothing reads them.
                            StringBuilder sb = new StringBuilder();
                            for (String key : tkeys) {
                                sb.append(key + "\r\n");
                            }

                            Log.d("TestData", sb.toString());
                            // 获取相关授权信息
                            mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onComplete(int status, Map<String, Object> info) {
                                    if (status == 200 && info != null) {
                                        // Requires info to hold screen_name and profile_image_url;
                                        // toString on a missing key throws NullPointerException.
                                        goThirdParty("qq", value.getString("uid"), value.getString("access_token"),
                                                info.get("screen_name").toString(), info.get("profile_image_url")
                                                        .toString());
                                        StringBuilder sb = new StringBuilder();
                                        Set<String> keys = info.keySet();
                                        for (String key : keys) {
                                            sb.append(key + "=" + info.get(key).toString() + "\r\n");
                                        }
                                        Log.d("TestData", sb.toString());
                                    } else {
                                        Log.d("TestData", "发生错误：" + status);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            UiHelper.toastLong(LoginActivity.this, "授权取消");
                        }
                    });

                }
                break;
                case R.id.login_sina: {
                    Config.setUserType(3);
                    mPlatform = SHARE_MEDIA.SINA;
                    // No SSO handler is registered for SHARE_MEDIA.SINA here; a missing or empty
                    // uid shows a failure toast, while errors and cancels do nothing.
                    mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {

                        }

                        @Override
                        public void onComplete(final Bundle value, SHARE_MEDIA platform) {
                            if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                                UiHelper.toastLong(LoginActivity.this, "授权成功.");
                                Log.d("TestData", value.keySet().toString());
                                // 获取相关授权信息
                                mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onComplete(int status, Map<String, Object> info) {

                                        if (status == 200 && info != null) {
                                            // For SHARE_MEDIA.SINA the token argument comes from
                                            // the bundle's access_secret entry, not access_token.
                                            goThirdParty("sina", value.getString("uid"),
                                                    value.getString("access_secret"),
                                                    info.get("screen_name").toString(), info.get("profile_image_url")
                                                            .toString());
                                            StringBuilder sb = new StringBuilder();
                                            Set<String> keys = info.keySet();
                                            for (String key : keys) {
                                                sb.append(key + "=" + info.get(key).toString() + "\r\n");
                                            }
                                            Log.d("TestData", sb.toString());
                                        } else {
                                            Log.d("TestData", "发生错误：" + status);
                                        }
                                    }
                                });
                            } else {
                                UiHelper.toastLong(LoginActivity.this, "授权失败");
                            }
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {

                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {

                        }
                    });
                }
                break;

                case R.id.login_weixin: {
                    Config.setUserType(3);
                    mPlatform = SHARE_MEDIA.WEIXIN;
                    // The Weixin handler is registered before doOauthVerify, as in the QQ branch.
                    UMWXHandler wxHandler = new UMWXHandler(LoginActivity.this, "YOUR_WEIXIN_APP_ID",
                            "YOUR_WEIXIN_APP_SECRET");
                    wxHandler.addToSocialSDK();

                    mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            UiHelper.toastLong(LoginActivity.this, "授权开始");
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            UiHelper.toastLong(LoginActivity.this, "授权错误");
                        }

                        @Override
                        public void onComplete(final Bundle value, SHARE_MEDIA platform) {
                            Log.d("TestData", value.keySet().toString());
                            // 获取相关授权信息
                            mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete(int status, Map<String, Object> info) {
                                    if (status == 200 && info != null) {
                                        // Unlike the QQ and Sina branches, the user id comes from
                                        // the profile's unionid, and the name and avatar come from
                                        // nickname and headimgurl.
                                        goThirdParty("weixin", info.get("unionid").toString(),
                                                value.getString("access_token"), info.get("nickname").toString(), info
                                                        .get("headimgurl").toString());
                                        StringBuilder sb = new StringBuilder();
                                        Set<String> keys = info.keySet();
                                        for (String key : keys) {
                                            sb.append(key + "=" + info.get(key).toString() + "||||");
                                        }
                                        Log.d("TestData", sb.toString());
                                    } else {
                                        Log.d("TestData", "发生错误：" + status);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            UiHelper.toastLong(LoginActivity.this, "授权取消");
                        }
                    });
                }
                break;
                default:
                    break;
            }
        }
    };

    private void deleteOauth(SHARE_MEDIA platform) {
        mController.deleteOauth(LoginActivity.this, platform, new SocializeListeners.SocializeClientListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int status, SocializeEntity entity) {
                if (status == 200) {
                    UiHelper.toastLong(LoginActivity.this, "删除成功.");
                } else {
                    UiHelper.toastLong(LoginActivity.this, "删除失败");
                }
            }
        });

    }

    /**
     * 去注册
     */
    private void goRegister() {
        Log.d("tg", "register...");
        // Opens registration on top of this screen; login stays in the back stack.
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);

    }

    /**
     * 去试用
     */
    private void goTrial() {
        Log.d("trial", "trial...");
        // The pid is stored before the request goes out so OnReceivedData can recognise the trial
        // reply.
        mTrial_Pid = DuidUtil.getPid();
        DataExchangeUtil.trial(this, 66, Config.getVersion(), mTrial_Pid);
    }

    /**
     * 去第三方登陆
     */
    private void goThirdParty(String platformName, String usid, String access_token, String name, String iconURL) {
        Log.d("tg", "third party...");
        // A new pid replaces any earlier one, so only the reply to the latest third-party attempt
        // matches.
        mThirdParty_Pid = DuidUtil.getPid();
        DataExchangeUtil.thirdPartyLogin(this, 68, Config.getVersion(), mThirdParty_Pid,
                platformName, usid, access_token, name, iconURL);
        // Name, type and avatar are written to Config as soon as the request is sent, before the
        // server replies, so they stay even if this login fails.
        Config.setUserName3rd(name);
        Config.setUserType(3);
        Config.setUserImageUrl(iconURL);
        mUserName3rd = name;
    }

    /**
     * 登录
     */
    private void goLogin() {
        // Validates the fields first and calls login() only when both pass.
        Log.d("tg", "goLogin...");
        // Reset errors.
        mAccountView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mUserName = mAccountView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        Drawable dr = getResources().getDrawable(R.drawable.error_tag);
        // TextView.setError with an icon needs the drawable's bounds set beforehand, so the error
        // tag is drawn 50 by 50.
        dr.setBounds(0, 0, 50, 50);
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required), dr);
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password), dr);
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an account was entered.
        if (TextUtils.isEmpty(mUserName)) {
            mAccountView.setError(getString(R.string.error_field_required), dr);
            focusView = mAccountView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Begin login request login here.
            login();
        }
    }

    /**
     * 设置progressBar
     *
     * @param show
     */
    private void showProgress(boolean show) {
        // Showing reuses an existing dialog; hiding cancels it but keeps the reference, so the
        // next show re-displays the same dialog.
        if (show) {
            if (dialog == null) {
                dialog = UiHelper.showProgressDialog(this, "登录中……", false);
            } else {
                dialog.show();
            }
        } else {
            if (dialog != null) {
                dialog.cancel();
            }
        }
    }

    /**
     * 登录
     */
    private void login() {
        // Also reached from the trial and third-party branches with server-issued credentials;
        // each call replaces login_pid, so the next reply takes the login branch.
        login_pid = DuidUtil.getDuid();
        Log.d("login", "登陆时device token" + Config.getDeviceToken());
        // The device token is sent with the credentials; the log line above prints it.
        DataExchangeUtil.login(this, 61, Config.getVersion(), login_pid, mUserName, mPassword,
                Config.getDeviceToken());
        showLoginAnim();
    }

    /**
     * 2.显示登录动画
     */
    private void showLoginAnim() {
        // 设置账号和密码不可编辑
        mAccountView.setEnabled(false);
        mPasswordView.setEnabled(false);
        Log.d("login", "showLoginAnim()");
        // Reapplies the avatar chosen for the current account and dims it to half alpha while the
        // wave plays.
        mHeaderView.setImageDrawable(mHeaderDrawable);
        mHeaderView.setAlpha(0.5f);
        mWaveView.setVisibility(View.VISIBLE);
        mADWave.start();
    }

    /**
     * 忘记密码
     */
    private void goForgot() {
        Log.d("tg", " goForgot...");
        // Opens the reset-password screen on top of this one.
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * 响应登录结果
     */
    @Override
    public void OnReceivedData(String result) {
        // One callback receives every reply, so the pid inside the result decides which step it
        // belongs to.
        Log.d("tg", Config.URL_USER + "login receive");
        ErrorMessage error = DataExchangeUtil.getError(result);
        // Error codes 404 and 10 end the attempt here; any other error goes on to the success
        // check below.
        if (error != null) {
            if (error.code == 404) {
                showLoginFailAnim();
                UiHelper.toast(this, error.description);
                showProgress(false);
                return;
            } else if (error.code == 10) {
                showLoginFailAnim();
                // Config.isLogOn picks the message: when set, a fixed notice that the account
                // signed in elsewhere; when not, the server's description. The logout status is
                // written in both cases.
                UiHelper.toast(this, Config.isLogOn ? "您的帐户在其他地方登录，请确保帐户安全，并重新登录" : error.description);
                Config.setLogoutStatus(this);
                showProgress(false);
                return;
            }
        }
        // The pids are checked in order: third-party, trial, login, download. A successful reply
        // that matches none of them is ignored without any UI change.
        if (DataExchangeUtil.isResultSuccess(result)) {
            // 第三方登录过来的
            if (mThirdParty_Pid != null && mThirdParty_Pid.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
                try {
                    JSONObject server_user = new JSONObject(result).getJSONObject("content");
                    mUserName = server_user.getString("username");
                    mPassword = server_user.getString("password");
                    Integer is_updated_account_third = null;
                    try {
                        // getInt throws when the key is missing or not a number; the empty catch
                        // makes the field optional.
                        is_updated_account_third = server_user.getInt("is_updated_account_third");
                    } catch (Exception e) {
                    }
                    // A missing or zero value keeps user type 3; any other value switches the user
                    // type to 1.
                    if (is_updated_account_third != null && is_updated_account_third != 0) {
                        Config.setUserType(1);
                    }
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiHelper.toastLong(this, "暂时不能第三方登陆！");
                    showProgress(false);
                    mTrialButton.setEnabled(true);
                }
                // 试用成功
            } else if (mTrial_Pid != null && mTrial_Pid.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
                try {
                    JSONObject server_user = new JSONObject(result).getJSONObject("content");
                    mUserName = server_user.getString("username");
                    mPassword = server_user.getString("password");
                    login();
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiHelper.toastLong(this, "暂时不能试用！");
                    showProgress(false);
                    mTrialButton.setEnabled(true);
                }

                // 登录成功

            } else if (login_pid != null && login_pid.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
                Log.d("jpush", "ispushstop = " + JPushInterface.isPushStopped(this));
                // The logon status is saved from this reply's token, uid and doctor uid before the
                // download starts, because downloadUserInfor sends Config.getToken() and
                // Config.getUid().
                Config.setLogonStatus(this, mUserName, DataExchangeUtil.getTokenFromLogin(result),
                        DataExchangeUtil.getUidFromLogin(result), DataExchangeUtil.getDoctorUidFromLogin(result));
                Log.d("jpush", "setStatus之后, ispushstop = " + JPushInterface.isPushStopped(this));
                // Plans and events are set up with the application context, which lives longer
                // than this activity.
                AlarmUtil.initPlanAndEvent(getApplicationContext());
                downloadUserInfor();

            } else if (downloadUserInfo_pid != null
                    && downloadUserInfo_pid.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
                showLoginSuccessAnim();
                UserDataUpContent user = DataExchangeUtil.getUserInforFromDownloadUserInfor(result);
                // A stored non-null is_SMTC_binded replaces the downloaded value; for example,
                // stored true and downloaded false gives true.
                if (Config.getUserInfo() != null && Config.getUserInfo().is_SMTC_binded != null)
                    user.is_SMTC_binded = Config.getUserInfo().is_SMTC_binded;
                Config.setUserInfo(user);
                Log.d("login", "设置用户信息之后=" + System.currentTimeMillis() + " ;user = "
                        + new Gson().toJson(Config.getUserInfo()));
                Log.d("login", "设置用户信息之后=" + System.currentTimeMillis() + " ;user = "
                        + new Gson().toJson(Config.getUserInfo().is_SMTC_binded));
                // User types other than 1 and 3, such as 2 for trial, go to the profile screen.
                // Otherwise is_SMTC_binded true goes to CGMSActivity, and null or false goes home;
                // the null check comes before unboxing.
                if (Config.getUserType() != 1 && Config.getUserType() != 3) {
                    gotoUserProfile();
                    // 如果已经绑定血糖仪,直接进入血糖页面
                } else if (Config.getUserInfo().is_SMTC_binded != null && Config.getUserInfo().is_SMTC_binded) {
                    goCGMSActivity();
                } else {
                    goHome();
                }

            }

        } else {
            // A reply that is not a success and had no 404 or 10 error also undoes the login state
            // and shows the server's error description.
            showLoginFailAnim();
            showProgress(false);
            UiHelper.toast(this, DataExchangeUtil.getError(result).description);
        }
    }

    /**
     * 显示登录成功的动画
     */
    private void showLoginSuccessAnim() {
        Log.d("login", "showLoginSuccessAnim()");
        // The wave animation must stop before the view is hidden; the success head then spins with
        // clock_rotate.
        mADWave.stop();
        mWaveView.setVisibility(View.GONE);
        mHeaderView.setImageResource(R.drawable.head_success);
        mHeaderView.setAlpha(1f);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.clock_rotate);
        mHeaderView.startAnimation(animation);
    }

    /**
     * 显示登录失败的动画
     */
    private void showLoginFailAnim() {
        // 设置账号和密码可编辑
        mAccountView.setEnabled(true);
        // Undoes showLoginAnim so the user can correct the fields and try again.
        mPasswordView.setEnabled(true);
        Log.d("login", "showLoginFailAnim()");
        mADWave.stop();
        mWaveView.setVisibility(View.GONE);
        mHeaderView.setImageResource(R.drawable.head_error);
        mHeaderView.setAlpha(1f);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anticlock_rotate);
        mHeaderView.startAnimation(animation);
    }

    /**
     * 下载用户信息
     */
    private void downloadUserInfor() {
        // A new pid for each download lets OnReceivedData tell this reply apart from the login
        // reply just before it.
        downloadUserInfo_pid = DuidUtil.getDuid();
        DataExchangeUtil.downloadUserInfor(this, 64, Config.getVersion(),
                downloadUserInfo_pid, Config.getToken(), Utils.formDownloadUserinfoRequestJsonString(Config.getUid()));
    }

    /**
     * 进主页面
     */
    private void goHome() {
        Log.d("tg", " login success! and user information completed, goHome...");
        Log.d("login", "去主界面=" + System.currentTimeMillis());
        Intent intent = new Intent(this, HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK takes effect only with FLAG_ACTIVITY_NEW_TASK; together they
        // clear the back stack, so Back cannot return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void goCGMSActivity() {
        Intent intent = new Intent(this, CGMSActivity.class);
        // Same task clearing as goHome, used when is_SMTC_binded is true.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 跳到用户信息编辑页面
     */
    private void gotoUserProfile() {
        // Only FLAG_ACTIVITY_CLEAR_TOP is set, so this screen stays in the stack below the
        // profile, and the progress dialog is hidden before leaving.
        final Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showProgress(false);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the SSO handler the SDK holds for this request code, if any, so a
        // pending authorization started from this screen can finish.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Without a call to super, Back does not just finish this screen; it runs
        // ZionApplication.exitApplication instead.
        ZionApplication.exitApplication();
    }
}
