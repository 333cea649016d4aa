/*
 * Changes the signed-in user's password, then signs in again with the new one. onClick checks that
 * the old and new passwords are non-empty and that the new one matches its confirmation.
 * submitPasswordChange sends AlterPasswd with the id from UserSettings.userInfo, and its success
 * callback calls login, which sends Check with the new password. One progress dialog spans both
 * requests and closes only on a failure or after the re-login succeeds. The re-login stores the
 * new credentials with auto-login forced on, replacing what UserLoginActivity saved.
 */
package com.wellelor.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.lib.dialogs.LoadingProgressDialog;
import com.wellelor.user.GsonHelper;
import com.wellelor.lib.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

public class UserPasswordModifyActivity extends BaseActivity implements
        View.OnClickListener {

    private EditText newPasswdEdit;
    private EditText confirmEdit;
    private EditText oldPasswdEdit;
    private Button submitButton;
    private LoadingProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("修改密码");
        setContentView(R.layout.user_password_modify_activity);

        progressDialog = new LoadingProgressDialog(getActivity());
        initView();
    }

    private void initView() {
        oldPasswdEdit = (EditText) findViewById(R.id.userPsaaModifyOriginalPasswordEt);
        newPasswdEdit = (EditText) findViewById(R.id.userPsaaModifyNewPasswordEt);
        confirmEdit = (EditText) findViewById(R.id.userPsaaModiConfPasswordEt);

        // The submit button uses the id userAccountManageLogoutBt, which onClick matches.
        submitButton = (Button) findViewById(R.id.userAccountManageLogoutBt);
        submitButton.setOnClickListener(this);
    }
    
    // 登入
    private void login() {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("UserId", UserSettings.userInfo.getUserId());
        params.put("Passwd", newPasswdEdit.getText().toString().trim());
        params.put("Mode", 1);
        progressDialog.setTitle("正在登录中...");
        progressDialog.show();

        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {

            @Override
            public void onSuccess(String data, String msg) {
                ToastHelper.showToast(getActivity(), msg);
                progressDialog.closeDialog();

                // 将登录状态设为自动登录
                SPUtils.put(getActivity(), UserSettings.SHARED_USER,
                        UserSettings.USER_LOGIN_IS_AUTOMATIC, true);
                // Overwrites the stored credentials with the new password, so a later
                // UserSettings.getUserInfo sees it.
                SPUtils.put(getActivity(), UserSettings.SHARED_USER,
                        UserSettings.USER_INFO, GsonHelper.toJson(params));

                finish();
            }

            @Override
            public void onFailure(String error) {
                ToastHelper.showToast(getApplicationContext(), error);
                progressDialog.closeDialog();

            }
        }).execute(new String[]{"Check", GsonHelper.toJson(params)});
    }
    
    
    private String buildPasswordParams(){
        Map<String, String> params = new HashMap<String, String>();
        // UserSettings.userInfo must be loaded before this screen submits, or this and login throw
        // NullPointerException.
        params.put("UserId", UserSettings.userInfo.getUserId());
        params.put("OldPasswd", oldPasswdEdit.getText().toString().trim());
        params.put("NewPasswd", newPasswdEdit.getText().toString().trim());
        
        return GsonHelper.toJson(params);
    }
    
    private void submitPasswordChange(){
        progressDialog.setTitle("正在修改中..");
        progressDialog.show();
        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {
            
            @Override
            public void onSuccess(String data, String msg) {
                ToastHelper.showToast(getApplicationContext(), msg);
                // The dialog stays open here; login retitles it, and its own callbacks close it.
                login();
            }
            
            @Override
            public void onFailure(String error) {
                ToastHelper.showToast(getApplicationContext(), error);
                progressDialog.closeDialog();
            }
        }).execute(new String[]{"AlterPasswd", buildPasswordParams()});
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.userAccountManageLogoutBt:
            // hasError starts true and is cleared only when every check passes, so each failing
            // branch needs only to set msg.
            boolean hasError = true;
            String msg = "";
            // Unlike the login and recovery screens, this screen checks only emptiness and
            // matching, not the InputValidator rules.
            if (TextUtils.isEmpty(oldPasswdEdit.getText().toString().trim())) {
                msg = "原密码不能为空";
            } else if (TextUtils.isEmpty(newPasswdEdit.getText().toString()
                    .trim())) {
                msg = "新密码不能为空";
            } else if (!TextUtils.equals(newPasswdEdit.getText().toString()
                    .trim(), confirmEdit.getText().toString().trim())) {
                msg = "两次输入的密码不一致";
            } else {
                hasError = false;
                
            }
            if (hasError) {
                ToastHelper.showToast(this, msg);
            }else{
                submitPasswordChange();
            }

            break;

        default:
            break;
        }
    }

}
