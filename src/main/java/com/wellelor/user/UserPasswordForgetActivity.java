/*
 * Recovers a forgotten password in two steps: the user requests a verification code by phone, then
 * submits the code with a new password. The send-code button starts a one-minute CountdownTimer.
 * Its ticks come back through the CountdownListener methods here, keeping the button disabled and
 * showing the seconds left until it re-enables with a retry label. Both steps go through
 * ApiRequestTask, as VerificationCode and ResetPasswd, each with its own progress dialog that its
 * callbacks close. The timer is cancelled in onDestroy so no tick updates the button of a
 * destroyed screen.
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

import java.util.HashMap;
import java.util.Map;

public class UserPasswordForgetActivity extends BaseActivity implements
        View.OnClickListener, CountdownListener {

    private EditText phoneEdit;
    private EditText newPasswdEdit;
    private EditText codeEdit;
    private EditText confirmPasswdEdit;
    private Button sendCodeButton;
    private Button resetButton;

    CountdownTimer countdownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("找回密码");
        setContentView(R.layout.user_password_forget_activity);

        // Created before initView; the same timer serves every send-code click.
        countdownTimer = new CountdownTimer(this);
        initView();
    }

    private void initView() {
        phoneEdit = (EditText) findViewById(R.id.userPasswordPhoneEt);
        newPasswdEdit = (EditText) findViewById(R.id.userPasswordForgetFirstPasswordEt);
        codeEdit = (EditText) findViewById(R.id.etCode);
        confirmPasswdEdit = (EditText) findViewById(R.id.userPasswordForgetSecondPasswordEt);
        sendCodeButton = (Button) findViewById(R.id.userPasswordGetVerificationBt);
        resetButton = (Button) findViewById(R.id.userPasswordForgetBt);
        
        resetButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);

    }

    private void resetPassword() {// 重置密码

        // A local final, so the callbacks below close this same instance. A new dialog is built
        // for each request.
        final LoadingProgressDialog dialog = new LoadingProgressDialog(
                getActivity(), "正在找回密码...");
        dialog.show();

        Map<String, String> map = new HashMap<String, String>();
        // The phone number is sent as UserId, the key the login request also uses for it.
        map.put("UserId", phoneEdit.getText().toString());
        map.put("Code", codeEdit.getText().toString());
        map.put("NewPasswd", newPasswdEdit.getText().toString());

        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {

            @Override
            public void onSuccess(String data, String msg) {
                ToastHelper.showToast(getActivity(), msg);
                dialog.closeDialog();
                // Success closes the screen. On failure it stays open with the entered values.
                finish();
            }

            @Override
            public void onFailure(String error) {
                ToastHelper.showToast(getApplicationContext(), error);
                dialog.closeDialog();
            }
        }).execute(new String[]{"ResetPasswd", GsonHelper.toJson(map)});

    }

    private void requestVerificationCode() {

        final LoadingProgressDialog dialog = new LoadingProgressDialog(
                getActivity(), "正在获取验证码...");
        dialog.show();

        Map<String, String> map = new HashMap<String, String>();
        // Only the phone is sent. The button countdown runs whether or not this request succeeds.
        map.put("Phone", phoneEdit.getText().toString());

        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {

            @Override
            public void onSuccess(String data, String msg) {
                ToastHelper.showToast(getActivity(), msg);
                dialog.closeDialog();
            }

            @Override
            public void onFailure(String error) {
                ToastHelper.showToast(getApplicationContext(), error);
                dialog.closeDialog();
            }
        }).execute(new String[]{"VerificationCode", GsonHelper.toJson(map)});

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.userPasswordGetVerificationBt:// 获取验证码

            if (!InputValidator
                    .isValidPhone(phoneEdit.getText().toString().trim())) {
                ToastHelper.showToast(this, "请输入正确的手机号码");
                return;
            } else {
                // The countdown starts before the request is sent, so the button locks on the
                // first tick even if the request then fails.
                countdownTimer.start();
                requestVerificationCode();
            }

            break;
        case R.id.userPasswordForgetBt:// 重置密码

            // Rules are checked in order, and the first failure sets the message: phone, new
            // password, confirmation, match, then a non-empty code. For example, a valid phone
            // with passwords "abc123" and "abc124", if both pass InputValidator, stops at the
            // match check and shows the mismatch message.
            boolean hasError = false;// 设置状态，是否有错误信息
            String msg = "";

            if (!InputValidator
                    .isValidPhone(phoneEdit.getText().toString().trim())) {
                hasError = true;
                msg = "请输入正确的手机号码";
            } else if (!InputValidator.isValidPassword(newPasswdEdit
                    .getText().toString().trim())) {
                hasError = true;
                msg = "请输入正确的密码";
            } else if (!InputValidator
                    .isValidPassword(confirmPasswdEdit.getText()
                            .toString().trim())) {
                hasError = true;
                msg = "请输入正确的密码";
            } else if (!TextUtils.equals(newPasswdEdit.getText()
                    .toString().trim(), confirmPasswdEdit
                    .getText().toString().trim())) {
                hasError = true;
                msg = "两次输入的密码不一致";
            } else if (TextUtils.isEmpty(codeEdit.getText()
                    .toString())) {
                hasError = true;
                msg = "验证码不能为空";
            }

            if (hasError) {
                ToastHelper.showToast(this, msg);
                return;
            }

            resetPassword();// 重置密码

            break;

        default:
            break;
        }

    }

    @Override
    public void schedule(long count) {
        // Runs every second, so the button stays disabled and its label tracks the whole seconds
        // left; 42 becomes "42秒".
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(count + "秒");
    }

    @Override
    public void countdownFinish() {
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText("重新获取");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and onFinish, which would otherwise touch sendCodeButton
        // after the screen is gone.
        countdownTimer.cancel();
    }

}
