/*
 * Shows the signed-in user's profile and routes to account actions. Every onResume reloads the
 * profile with GetUserInfo, fills the nickname and gender views, and keeps the raw JSON for the
 * edit screen. The cloud-clip count is stored in the package's default preferences file under
 * cloud_clip_count. Both initView and the picker dialog map that count between a sorted value
 * array and its matching label array by index. Changing the phone runs ChangePhoneActivity for
 * result, and a result of 100 sends the user to the login screen.
 */
package com.wellelor.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import solvavo.CloudBackupTask;

import com.baidu.ToastHelper;
import com.wellelor.lib.activity.BaseActivity;
import com.wellelor.clip.ClipActivity;
import com.wellelor.lib.beans.MenuBean;
import com.wellelor.lib.dialogs.CheckedMenuDialog;
import com.wellelor.lib.dialogs.GeneralDialog;
import com.wellelor.lib.dialogs.LoadingProgressDialog;
import com.wellelor.lib.dialogs.TextViewDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserCentreActivity extends BaseActivity implements View.OnClickListener {

    private TextView nicknameView;
    private TextView genderView;
    
    private Button editInfoButton;
    private Button changePasswordButton;
    private Button logoutButton;
    private Button cloudClipButton;

    private LoadingProgressDialog loadingDialog;

    private String userInfoJson;
	
	protected void onPause() {
		super.onPause();
	};

    private void initView() {
        nicknameView = (TextView) findViewById(R.id.nick_name);
        genderView = (TextView)findViewById(R.id.gender);

        editInfoButton = (Button) findViewById(R.id.edit_info);
        changePasswordButton = (Button) findViewById(R.id.change_password);
        logoutButton = (Button) findViewById(R.id.logout);

        editInfoButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        
        findViewById(R.id.cloud_backup).setOnClickListener(this);
        findViewById(R.id.change_phone).setOnClickListener(this);
		findViewById(R.id.ime_clip).setOnClickListener(this);

		cloudClipButton = (Button)findViewById(R.id.cloud_clip);
		cloudClipButton.setOnClickListener(this);
		// The file name matches the package's default preferences file. When no count is stored
		// yet, 10 is assumed.
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		int cloud_clip_count = prefs.getInt("cloud_clip_count", 10);
		
		// binarySearch needs id_cloud_clip_values sorted ascending and containing the stored
		// count. The index it returns picks the label at the same position; with values {5,10,20},
		// a stored 10 gives index 1 and the second label.
		String clip_count = getString(R.string.cloud_clip_title, getResources().getStringArray(R.array.id_cloud_clip_items)[Arrays.binarySearch(getResources().getIntArray(R.array.id_cloud_clip_values), cloud_clip_count)]);
		cloudClipButton.setText(clip_count);
    }

    /**
     * 展示注销的提示对话框
     */
    private void showLogoutDialog() {
        // Confirming clears both the in-memory and the saved user info, which signs the user out,
        // then closes the centre.
        TextViewDialog logoutDialog = new TextViewDialog(UserCentreActivity.this.getActivity(), "提示", "是否要注销登陆");
        logoutDialog.setOnClickCheckDialogListener(new GeneralDialog.CheckClickListener() {
            @Override
            public void onCheckClick(View view, boolean b) {
                UserSettings.userInfo = null;
                UserSettings.saveUserInfo(UserCentreActivity.this, false);
                UserCentreActivity.this.finish();
            }
        });
        logoutDialog.show();
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        loadingDialog.setTitle("正在获取中...");
        loadingDialog.show();

        // The request body is the stored user info from UserSettings, serialised as JSON.
        new ApiRequestTask(this, new ApiRequestTask.ApiCallback() {
            @Override
            public void onSuccess(String json, String message) {
                // The raw JSON is kept so the edit screen can be opened with it. Until this call
                // succeeds, edit_info refuses to open.
                UserCentreActivity.this.userInfoJson = json;
                UserInfoBean userInfo = GsonHelper.fromJson(json, UserInfoBean.class);
                if (userInfo != null) {
                    nicknameView.setText("昵称：" + userInfo.getNickName());
                    // Any sex value other than "女" is shown as male.
                    if (userInfo.getSex().equals("女")) {
                        genderView.setText("性别：女");
                    } else {
                        genderView.setText("性别：男");
                    }
                }

                loadingDialog.closeDialog();
            }

            @Override
            public void onFailure(String message) {
                ToastHelper.showToast(getApplicationContext(), message);
                loadingDialog.closeDialog();
            }
        }).execute("GetUserInfo", GsonHelper.toJson(UserSettings.getUserInfo(getActivity())));
    }

	private void showClipCountDialog() {
		// Both arrays are read by position, so item i of id_cloud_clip_items must label value i of
		// id_cloud_clip_values.
		int[] values = getResources().getIntArray(R.array.id_cloud_clip_values);
		String[] items = getResources().getStringArray(R.array.id_cloud_clip_items);

		List<MenuBean> menus = new ArrayList<MenuBean>();

		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

		int current = prefs.getInt("cloud_clip_count", 10);
		int pos = Arrays.binarySearch(values, current);

		for (String item : items) {
			MenuBean menu = new MenuBean();
			menu.setTitle(item);

			menus.add(menu);
		}

		// Marks the row for the stored count, using the same binarySearch lookup as initView.
		menus.get(pos).setSelect(true);

		CheckedMenuDialog dialog = new CheckedMenuDialog(this, getString(R.string.cloud_clip_dialog_title), menus);
		dialog.setMyOnItemClickListener(new CheckedMenuDialog.ItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long i) {				
				// Picking a row stores its value and relabels the button at once, so the button
				// matches the new setting without a reload.
				int cnt = values[position];
				SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
				
				try{
					prefs.edit().putInt("cloud_clip_count", cnt).commit();
					String clip_count = getString(R.string.cloud_clip_title, items[position]);
					cloudClipButton.setText(clip_count);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}
    
    /**
     * Only request code 100 (the phone change) together with result 100 restarts at the login
     * screen. Any other result leaves this screen as it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
    	super.onActivityResult(requestCode, resultCode, i);
    	
    	if (resultCode == 100 && requestCode == 100)
    	{
    		startActivity(new Intent(this, UserLoginActivity.class));
    		finish();
    	}
    	
    }
    
	@Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.edit_info:
                if (TextUtils.isEmpty(userInfoJson)) {
                    ToastHelper.showToast(getApplicationContext(), "用户信息为空，无法编辑");
                    return;
                }

                intent = new Intent(this, UserEditInfoActivity.class);
                intent.putExtra("data", userInfoJson);

                break;
            case R.id.change_password:
                intent = new Intent(this, UserPasswordModifyActivity.class);
                break;

            case R.id.change_phone:
                // Started for result so that onActivityResult sees the outcome. Clearing intent
                // stops the shared startActivity below from launching it a second time.
                intent = new Intent(this, ChangePhoneActivity.class);
                startActivityForResult(intent, 100);
                intent = null;
                break;
            case R.id.cloud_backup:
        		// The backup runs through CloudBackupTask with the application context, and no
        		// result is handled here.
        		new CloudBackupTask(getApplicationContext()).backup();
            	break;
            case R.id.logout:
                showLogoutDialog();
                break;
            case R.id.cloud_clip:
            	showClipCountDialog();
            	break;
            case R.id.ime_clip:
				intent = new Intent(this, ClipActivity.class);
				break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("用户中心");
        addBackListener();
        setContentView(R.layout.user_centre_activity);
        loadingDialog = new LoadingProgressDialog(getActivity());

        initView();
    }

    @Override
	protected void onResume() {
		// Loading here rather than in onCreate refreshes the profile each time the screen comes
		// back, such as after editing.
		loadUserInfo();
		super.onResume();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
