/*
 * Lets the user edit nickname and sex. The form is prefilled from a UserInfoBean passed as JSON in
 * the "data" intent extra. The save button builds a request from the credentials in
 * UserSettings.userInfo plus the edited fields and sends it as AlterUserInfo through
 * ApiRequestTask. The progress dialog stays up until a callback closes it, and the screen closes
 * only when the server reports success.
 */
package com.wellelor.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.lib.dialogs.LoadingProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class UserEditInfoActivity extends BaseActivity implements View.OnClickListener{

    private EditText nickNameEdit;
    private RadioGroup sexGroup;
    private LoadingProgressDialog progressDialog;
    private Button submitButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("编辑资料");
        setContentView(R.layout.user_edit_info_activity);
        
        initView();
        
    }
    private void initView(){
        progressDialog = new LoadingProgressDialog(getActivity());
        nickNameEdit = (EditText) findViewById(R.id.userEditInfoNickNameEt);
        sexGroup = (RadioGroup) findViewById(R.id.userEditInfoSexRg);
        // The save button uses the id userAccountManageLogoutBt, which onClick matches.
        submitButton = (Button) findViewById(R.id.userAccountManageLogoutBt);
        submitButton.setOnClickListener(this);
        
        fillViews();
        
    }
    //显示当前修改的用户信息。
    private void fillViews(){
        String data = getIntent().getStringExtra("data");
        UserInfoBean bean = GsonHelper.fromJson(data, UserInfoBean.class);
        
        if(!TextUtils.isEmpty(bean.getNickName())){
            nickNameEdit.setText(bean.getNickName());
        }
        if(!TextUtils.isEmpty(bean.getSex())){
          // Any non-empty sex other than "女" checks the man button. An empty value leaves both
          // buttons unchecked.
          if (bean.getSex().equals("女")) {
            ((RadioButton) findViewById(R.id.womanSexRb)).setChecked(true);
        } else{
            ((RadioButton) findViewById(R.id.manSexRb)).setChecked(true);
        }
          
        }
        
    }
    private String buildUpdateParams(){
        Map<String, String> params = new HashMap<String, String>();
        // UserSettings.userInfo must already be loaded, for example by UserSettings.getUserInfo,
        // or these calls throw NullPointerException.
        params.put("UserId", UserSettings.userInfo.getUserId());
        params.put("Passwd", UserSettings.userInfo.getPasswd());
        // Mode is sent here as the string "1", while the login request sends the number 1.
        params.put("Mode", "1");
        params.put("NickName", nickNameEdit.getText().toString().trim());
        // Sex is sent only when a button is checked. With neither checked, the key is left out of
        // the JSON.
        if (sexGroup.getCheckedRadioButtonId() == R.id.manSexRb) {
            params.put("Sex", "男");
        } else if (sexGroup.getCheckedRadioButtonId() == R.id.womanSexRb) {
            params.put("Sex", "女");
        }
        
        return GsonHelper.toJson(params);
        
    }
    
    private void submitUpdate(){
        progressDialog.setTitle("正在保存中...");
        progressDialog.show();
        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {
            
            @Override
            public void onSuccess(String data, String msg) {
                ToastHelper.showToast(getApplicationContext(), msg);
                progressDialog.closeDialog();
                // Success closes the screen. On failure it stays open with the entered values so
                // the user can retry.
                finish();
                
            }
            
            @Override
            public void onFailure(String error) {
                ToastHelper.showToast(getApplicationContext(), error);
                progressDialog.closeDialog();
                
            }
        }).execute(new String[]{"AlterUserInfo", buildUpdateParams()});
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.userAccountManageLogoutBt:
            submitUpdate();
            break;

        default:
            break;
        }
    }
}
