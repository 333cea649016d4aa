/*
 * Signs the user in by phone number and password and saves the result for later screens. onClick
 * validates the two fields with InputValidator, then doLogin sends a Check request through
 * ApiRequestTask. On success, the chosen auto-login flag and the submitted credentials are written
 * to the "user" preferences, where UserSettings.getUserInfo reads them back. Registration is
 * opened for a result, and this screen closes itself when that screen returns code 100. Password
 * recovery is opened as a plain activity.
 */
package com.wellelor.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.lib.dialogs.LoadingProgressDialog;
import com.wellelor.lib.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

public class UserLoginActivity extends BaseActivity implements
        View.OnClickListener {

    private Button loginButton;
    private Button registerButton;
    private EditText accountEdit;
    private EditText passwordEdit;
    private CheckBox autoLoginCheck;
    private Button forgetButton;
    private LoadingProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("登录");
        setContentView(R.layout.user_login_activity);

        initView();
        // Created after initView but used only from click handlers, so it exists before any
        // request starts.
        progressDialog = new LoadingProgressDialog(this);
    }

    private void initView() {
        accountEdit = (EditText) findViewById(R.id.loginAccountET);
        passwordEdit = (EditText) findViewById(R.id.loginPasswordET);
        autoLoginCheck = (CheckBox) findViewById(R.id.loginAutomaticCB);

        loginButton = (Button) findViewById(R.id.loginSubmitBT);
        registerButton = (Button) findViewById(R.id.loginRegisterBT);
        forgetButton = (Button) findViewById(R.id.loginForgetBT);

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);

    }

    private void doLogin() {
        // The map is final because the success callback serializes this same map into preferences.
        // Mode is the number 1, so the stored JSON holds 1 rather than "1".
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("UserId", accountEdit.getText().toString().trim());
        params.put("Passwd", passwordEdit.getText().toString().trim());
        params.put("Mode", 1);
        progressDialog.setTitle("正在登录中...");
        progressDialog.show();

        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {

            @Override
            public void onSuccess(String data, String msg) {
                ToastHelper.showToast(getActivity(), msg);
                progressDialog.closeDialog();

                // 保存是否自动登录及登录信息
                SPUtils.put(getActivity(), UserSettings.SHARED_USER,
                        UserSettings.USER_LOGIN_IS_AUTOMATIC,
                        autoLoginCheck.isChecked());
                // Stores exactly what was sent (trimmed phone, password and Mode), not the
                // server's data. UserSettings.getUserInfo turns this back into a UserInfoBean.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must hold: the request was the registration launch with code 100, and that
        // screen returned result code 100.
        if (resultCode == 100) {
            if (resultCode == requestCode) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.loginRegisterBT:// 注册
            intent = new Intent(this, RegisterActivity.class);
            // Returns at once so the shared startActivity below does not open a second screen.
            startActivityForResult(intent, 100);
            return;
        case R.id.loginSubmitBT: {
            boolean hasError = false;
            String msg = null;

            // The phone is checked first, so when both fields are wrong only the phone message
            // appears.
            if (!InputValidator.isValidPhone(accountEdit.getText().toString().trim())) {
                hasError = true;
                msg = "请输入正确的手机号码";
            } else if (!InputValidator.isValidPassword(passwordEdit.getText().toString().trim())) {
                hasError = true;
                msg = "请输入正确的密码";
            }

            if (hasError) {
                ToastHelper.showToast(this, msg);
                return;
            } else {
                doLogin();
            }

            break;
        }
        case R.id.loginForgetBT:
            // Only this branch leaves intent set, so only it reaches startActivity below.
            intent = new Intent(this, UserPasswordForgetActivity.class);
            break;
        }

        if (intent != null) {
            startActivity(intent);
        }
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
    }
}
