/*
 * Lets a signed-in user move the account to a new phone number. Both buttons first check the phone
 * field. The code button starts the countdown and requests a verification code. Submit validates
 * the password and code and posts them with the stored user id. CountdownTimer drives the code
 * button through schedule and countdownFinish, and onDestroy cancels it so that no tick lands
 * after the screen is gone. On success the cached user info is cleared and result 100 is returned,
 * which UserCentreActivity treats as a cue to open the login screen.
 */
package com.wellelor.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.lib.dialogs.LoadingProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener, CountdownListener {

    private Button codeButton;
    

    private LoadingProgressDialog loadingDialog;

    private EditText codeInput;
    private EditText phoneInput;
    private EditText passwordInput;
	CountdownTimer countdownTimer;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {

				int currentProgress = (Integer) msg.obj;
				String showStr = "";
				if (currentProgress == 0) {
					codeButton.setText("获取验证码");
					codeButton.setEnabled(true);
				} else {
					codeButton.setEnabled(false);
					showStr = "重新发送(" + currentProgress + ")";
					codeButton.setText(showStr);
				}
			}
			super.handleMessage(msg);
		};
	};
	
	private Handler handler = new Handler(){
		
		
		@Override
		public void handleMessage(Message msg) {
			
			ToastHelper.showToast(getApplicationContext(), "我艹");
		}
	};
    private void initTitle() {
    	setTitle("更换手机", true);
    }
    
    
    private void initView() {
        codeButton = (Button) findViewById(R.id.code_btn);
        codeButton.setOnClickListener(this);
        
        findViewById(R.id.submit_btn).setOnClickListener(this);
        
        loadingDialog = new LoadingProgressDialog(this);
        
        codeInput = (EditText) findViewById(R.id.verification_code);
        phoneInput = (EditText) findViewById(R.id.phone_number);
        passwordInput = (EditText) findViewById(R.id.password);
    }

	/**
	 * Re-enables the code button when the countdown ends and relabels it so a new code can be
	 * requested.
	 */
	@Override
	public void countdownFinish() {
		codeButton.setEnabled(true);
		codeButton.setText("重新获取");
	}

	@Override
	public void onClick(View v) {
		Map<String, Object> data;
        // The phone number is checked before the switch, so an invalid number blocks both the code
        // request and the submit.
        String phone_number = phoneInput.getText().toString();
        if (!InputValidator.isValidPhone(phone_number)) {
            ToastHelper.showToast(getActivity(), "请输入正确的手机号");
            return;
        }
		
		switch (v.getId()) {
        case R.id.code_btn:
        	// The countdown starts as soon as the request is sent, whether or not it later
        	// succeeds, so the button stays disabled for the whole countdown.
        	countdownTimer.start();

            loadingDialog.setTitle("获取验证码中...");
            loadingDialog.show();

            data = new HashMap<String, Object>();
            data.put("Phone", phone_number);

            new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {
                @Override
                public void onSuccess(String json, String message) {
                    ToastHelper.showToast(getActivity(), message);
                    loadingDialog.closeDialog();
                }

                @Override
                public void onFailure(String message) {
                    ToastHelper.showToast(getApplicationContext(), message);
                    loadingDialog.closeDialog();
                }
            }).execute("VerificationCode", GsonHelper.toJson(data));
            break;
		case R.id.submit_btn:
			String password = passwordInput.getText().toString();
			if (TextUtils.isEmpty(password)) {
				ToastHelper.showToast(getActivity(), "密码不可为空");
				return;
			} else if (!InputValidator.isValidPassword(password)) {
				ToastHelper.showToast(getActivity(), "密码为6至12位的数字或者英文字母组成");
				return;
			}

			String code = codeInput.getText().toString();
			if (TextUtils.isEmpty(code)) {
				ToastHelper.showToast(getActivity(), "验证码不可为空");
				return;
			}
			// The request pairs the current user id from UserSettings with the new number. Mode is
			// always 1 here.
			data = new HashMap<String, Object>();
			data.put("UserId", UserSettings.userInfo.getUserId());
			data.put("Passwd", password);
			data.put("NewPhone", phone_number);
			data.put("Code", code);
			data.put("Mode", 1);

			loadingDialog.setTitle("正在更换中...");
			loadingDialog.show();
			
			new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {
				@Override
				public void onSuccess(String s, String message) {
                    // Clearing and saving the user info signs the user out. Result 100 then makes
                    // UserCentreActivity open the login screen.
                    UserSettings.userInfo = null;
                    UserSettings.saveUserInfo(getActivity(), false);
					setResult(100);
					finish();
				}

				@Override
				public void onFailure(String message) {
					ToastHelper.showToast(getApplicationContext(), message);
					loadingDialog.closeDialog();
				}
			}).execute("ReplacePhone", GsonHelper.toJson(data));
            break;
		}
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();
        super.setContentView(R.layout.change_phone_activity);
        // The timer must exist before any click, because onClick calls start on it and onDestroy
        // cancels it.
        countdownTimer = new CountdownTimer(this);
        initView();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		countdownTimer.cancel();
	}


	@Override
	public void schedule(long l) {
			codeButton.setEnabled(false);
			codeButton.setText(l+"秒");
			
	}

}
