/*
 * Lets a logged-in user change their password. The done button runs attemptToChangePassword, which
 * checks the new passwords in order and marks the first new-password field on the first check that
 * fails. When all checks pass, changePassword sends the request through DataExchangeUtil with this
 * activity as the callback and disables the button. OnReceivedData handles the reply. On failure
 * it shows the server's error and enables the button again. On success it logs out and opens the
 * login screen in a new task.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

public class ChangePasswordActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {

    private EditText mCurrentPasswordView;
    private EditText mNewPasswordView1;
    private EditText mNewPasswordView2;
    private Button mDoneView;
    
    /**
     * Filled when the user taps done, so the values changePassword sends are the ones that were
     * just checked.
     */
    private String newPassword1;
    private String newPassword2;
    private String currentPassword;
    
    private String pid;
    
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_password_done:
                    attemptToChangePassword();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_change_password);
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    private void initHeader() {
        setHeaderTitle("修改密码");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initWidgets() {
        mCurrentPasswordView = (EditText) findViewById(R.id.current_password);
        mNewPasswordView1 = (EditText) findViewById(R.id.new_password_1);
        mNewPasswordView2 = (EditText) findViewById(R.id.new_password_2);
        mDoneView = (Button) findViewById(R.id.change_password_done);
        mDoneView.setOnClickListener(mClickListener);
    }
    
    private void attemptToChangePassword()
    {
        // Checks run in order (matching, then Utils.isLegalPassword, then different from the
        // current password) and only the first failure is shown.
        View focusView = null;

        // Reset errors.
        mCurrentPasswordView.setError(null);
        mNewPasswordView1.setError(null);
        mNewPasswordView2.setError(null);
        
        currentPassword = mCurrentPasswordView.getText().toString();
        newPassword1 = mNewPasswordView1.getText().toString();
        newPassword2 = mNewPasswordView2.getText().toString();
        Log.d("password", "attempt to change password");
        
        // Check for a valid password.
        if (!newPassword1.equals(newPassword2)){
            mNewPasswordView1.setError("两次输入密码不一致");
            focusView = mNewPasswordView1;
            focusView.requestFocus();
        }else if (newPassword1.equals(newPassword2)
                && !Utils.isLegalPassword(newPassword1)) {
            mNewPasswordView1.setError("请输入6位密码");
            focusView = mNewPasswordView1;
            focusView.requestFocus();
        }else
        if (newPassword1.equals(newPassword2)
                && newPassword1.equals(currentPassword)) {
            mNewPasswordView1.setError("请输入和当前密码不同的新密码");
            focusView = mNewPasswordView1;
            focusView.requestFocus();
        }else{
            // Reached only when both new entries match, pass isLegalPassword, and differ from the
            // current password.
            changePassword();
        }
    }
    
    private void changePassword(){
        pid=DuidUtil.getPid();
        // Passes this activity as the callback, so the server reply arrives in OnReceivedData.
        DataExchangeUtil.changePassword(this, Config.getVersion(), pid, Config.getToken(), Config.getUid(), currentPassword, newPassword1);
        // Stays disabled until a reply comes back, which blocks repeat submissions; only the
        // failure branch enables it again.
        mDoneView.setEnabled(false);
    }
    
    @Override
    public void OnReceivedData(String result){
        Log.d("password", result);
        if (DataExchangeUtil.isResultSuccess(result)) {
            UiHelper.toast(this, "密码修改成功，请重新登录。");
            gotoLogin();
        } else {
            // The error description comes from DataExchangeUtil.getError parsing the same result
            // string.
            UiHelper.toast(this, DataExchangeUtil.getError(result).description);
            mDoneView.setEnabled(true);
        }
    }
    
    /**
     * 退出登录并跳转到登录页
     */
    private void gotoLogin() {

        // Clears the stored login state before the login screen opens.
        Config.setLogoutStatus(this);

        Intent intent=new Intent(this,LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to screens that belonged to the old login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
