/*
 * Holds the state of one account form (entered name, password, verify code, current error) and
 * moves it between the widgets of an AccountView, the record kept by AccountStore and a
 * URL-encoded request body. initView fills and wires the widgets. validateInputs and setError set
 * errorCode and errorMessage, which updateErrorView then draws as field backgrounds plus an inline
 * message or a toast. buildRequestBody reads the widgets, encrypts the password through
 * ImeGlobals.cipher and URL-encodes values. Its getters overwrite username, password and
 * verifyCode with those encoded forms. destroy drops the held inputs and recycles the verify
 * bitmap.
 */
package com.baidu.util.account;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.pub.ImeGlobals;

import org.json.JSONObject;

import java.net.URLEncoder;

public class AccountForm {
	/**
	 * 0 means no error. -16 (or -128 for a phone name) marks the name field, -1 the password, -32
	 * the verify code and -64 the confirm field. Any other value is a server code that setError
	 * did not map.
	 */
	public int errorCode;
	public boolean isPhone;
	public String username;
	public String password;
	public String verifyCodeToken;
	public String verifyCode;
	public String errorMessage;
	public Bitmap verifyBitmap;
	public boolean passwordVisible;
	/**
	 * Selects which table getErrorText uses (1, 2 or 3); any other value gives no lookup.
	 */
	public byte loginType;
	/**
	 * Maps a server code to an index into AccountStore.cachedInfo for the current loginType. It
	 * returns null when nothing matches, so setError falls back to its own message. Example:
	 * loginType 1, code 2, isPhone true gives index 42.
	 */
	private String getErrorText(int code) {
		int id=-1;
		if(1==loginType) {
			switch(code) {
			case 1:
				id= isPhone ? 38:25;
				break;
			case 2:
				id= isPhone ? 42:26;
				break;
			case 4:
				id=29;
				break;
			case 6:
				id=32;
				break;
			case 16:
				id=27;
				break;
			case 257:
				id=31;
				break;
			case 110024:
				id=28;
				break;
			case 120013:
				id=30;
				break;
			}
		} else if(2==loginType) {
			switch(code) {
			case 110002:
				id=33;
				break;
			case 110003:
				id=34;
				break;
			case 110012:
				id=36;
				break;
			case 110013:
				id=30;
				break;
			case 130007:
				id=35;
				break;
			case 130019:
				id=38;
				break;
			case 130020:
				id=37;
				break;
			}
		} else if(3==loginType) {
			switch(code) {
			case 110031:
				id=39;
				break;
			case 130016:
				id=41;
				break;
			case 130017:
				id=40;
				break;
			}
		}
		return id<0 ? null:AccountStore.cachedInfo[id];
	}
  /**
   * Packs the trimmed name and password into a JSON object, with JSONObject.quote escaping each
   * value. It then AES-Base64 encrypts the object and URL-encodes the result. An exception returns
   * null, which makes buildRequestBody leave out the fields parameter.
   */
  private final String buildEncryptedFields(ViewGroup v) {
    String user=null;
    EditText editText=(EditText)v.findViewById(R.id.account_user_edit);
    user=editText!=null?editText.getText().toString().trim():"";
    String psw=null;
    editText=(EditText)v.findViewById(R.id.account_pwd_edit);
    psw=editText!=null?editText.getText().toString().trim():"";
    user="{\"phonenum\":"+JSONObject.quote(user)+",\"password\":"+JSONObject.quote(psw)+"}";
    if(ImeGlobals.core!=null && user!=null && !user.equals("")) {
      try {
      	user=ImeGlobals.cipher.AESB64Encrypt(user,"UTF-8");
      	if(user!=null) return URLEncoder.encode(user);
      }catch(Exception e) {
      	user=null;
      }
    }
    return user;
  }
  /**
   * With isInit, a pending error is cleared when code is 0, when it equals errorCode, or when
   * errorCode is not negative. A negative field code set by validation survives any other code.
   * Field backgrounds are only touched on rows that are currently shown.
   */
  public void updateErrorView(ViewGroup v,byte oper,boolean isInit,int code) {
  	if(isInit) {
  		boolean show=code==0 || errorCode==code || errorCode>=0;
  		if(show) {
  			errorCode=0;
  			errorMessage=null;
  		}
  	}
  	ViewGroup child=(ViewGroup)v.findViewById(R.id.account_user_row);
  	if(child!=null && child.isShown()) {
  		child.setBackgroundResource(-128==errorCode ||
  				-16==errorCode ? R.drawable.account_pass_bg_error:
  					R.drawable.account_pass_bg);
  	}
  	child=(ViewGroup)v.findViewById(R.id.account_pass_row);
  	if(child!=null && child.isShown())
  		child.setBackgroundResource(-1==errorCode ? R.drawable.account_user_bg_error:
  			R.drawable.account_user_bg);
  	child=(ViewGroup)v.findViewById(R.id.account_verify_group);
  	if(child!=null && child.isShown())
  		child.setBackgroundResource(-32==errorCode ? R.drawable.account_field_bg_error:
  			R.drawable.account_field_bg);

  	// For oper 0 the message stays visible inline until it is cleared. Other opers show it once as
  	// a toast and then reset the error, so it is not repeated.
  	if(oper==0) {
    	child=(ViewGroup)v.findViewById(R.id.account_verify_row);
    	if(child==null) return;
    	if(this.errorMessage!=null) {
    		child.setVisibility(View.VISIBLE);
    		TextView t=(TextView)v.findViewById(R.id.account_error_text);
    		t.setText(errorMessage);
    	} else child.setVisibility(View.GONE);
  	} else if(errorMessage!=null && !errorMessage.equals("")) {
  		Toast t=Toast.makeText(v.getContext(),errorMessage, Toast.LENGTH_SHORT);
  		t.show();
  		errorMessage=null;
  		errorCode=0;
  	}
  }
  /**
   * Does nothing unless both the name and password fields exist. With save set, it writes the
   * plain trimmed values to the stored record.
   */
  public void saveInputs(ViewGroup v,boolean save) {
  	EditText user=(EditText)v.findViewById(R.id.account_user_edit);
  	EditText pass=(EditText)v.findViewById(R.id.account_pwd_edit);
  	if(user==null || pass==null) return;
  	username=user.getText().toString().trim();
  	password=pass.getText().toString().trim();
  	EditText verify=(EditText)v.findViewById(R.id.account_verify_edit);
  	if(verify!=null) verifyCode=verify.getText().toString().trim();
  	if(save)
  		AccountStore.writeEncryptedRecord(username,password,isPhone,"");
  }
  public void showProgress(AccountView view) {
  	ProgressBar progress=(ProgressBar)view.findViewById(R.id.account_progress);
  	if(progress!=null) progress.setVisibility(View.VISIBLE);
  }
  /**
   * type 1 and 2 build the name/password form and type 3 builds the confirm form; other types only
   * refresh the verify code and error areas. With isUser, isPhone is taken from mode (1 means
   * phone) and the saved account is reloaded before the fields are filled.
   */
  public final void initView(AccountView view,byte oper,int type,int mode,boolean isUser) {
  	if(type==1 || type==2) {
    	if(isUser) {
    		isPhone=mode==1;
    		loadSavedAccount();
    	}
    	TextView warnView=(TextView)view.findViewById(R.id.account_warn);
    	TextView warnViewOrg=(TextView)view.findViewById(R.id.account_warn_org);
    	EditText userTextView=(EditText)view.findViewById(R.id.account_user_edit);
    	userTextView.setText(username);
    	userTextView.addTextChangedListener(view);
    	if(1==mode) {
    		userTextView.setHint("");
    		userTextView.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    		warnView.setText(AccountStore.cachedInfo[23]);
    		warnViewOrg.setText(AccountStore.cachedInfo[45]);
    		// Limits a phone number to 11 characters. The filter is kept in view.inputFilters so
    		// the view holds the array that is applied.
    		view.inputFilters[0]=new InputFilter.LengthFilter(11) {
    			public final CharSequence filter(CharSequence source,int start,int end,
            Spanned dest,int dstart,int dend) {
    				return super.filter(source,start,end,dest,dstart,dend);
    			}
    		};
    		userTextView.setFilters(view.inputFilters);
    	} else {
        userTextView.setInputType(InputType.TYPE_CLASS_TEXT);
    		userTextView.setHint(AccountStore.cachedInfo[46]);
    		warnView.setText(AccountStore.cachedInfo[44]);
    		warnViewOrg.setText(AccountStore.cachedInfo[45]);
    	}
    	Button pwdfinder= (Button) view.findViewById(R.id.account_pwd_finder_btn);
    	userTextView=(EditText) view.findViewById(R.id.account_pwd_edit);
    	userTextView.setText(password);
    	userTextView.addTextChangedListener(view);
    	pwdfinder.setOnClickListener(view);
    	// The password field's input type and the toggle button's label follow passwordVisible.
    	if(passwordVisible) {
      	userTextView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        pwdfinder.setText(AccountStore.cachedInfo[18]);
    	} else {
      	userTextView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        pwdfinder.setText(AccountStore.cachedInfo[19]);
    	}
    	pwdfinder=(Button)view.findViewById(R.id.account_phone_reg_btn);
    	pwdfinder.setOnClickListener(view);
    	pwdfinder.setText(AccountStore.cachedInfo[55]);
    	pwdfinder=(Button)view.findViewById(R.id.account_reg_btn);
    	pwdfinder.setOnClickListener(view);
    	TextView regDirectText;
        String regDirectTextStr;
    	if(type==1) {
    		pwdfinder.setText(AccountStore.cachedInfo[0]);
    		regDirectText=(TextView)view.findViewById(R.id.account_reg_direct);
    		regDirectText.setTextColor(Color.BLUE);
            regDirectTextStr = "<u>"+AccountStore.cachedInfo[22]+"</u>";
    		regDirectText.setText(Html.fromHtml(regDirectTextStr));
    		regDirectText.setOnClickListener(view);
    	} else {
    		pwdfinder.setText(AccountStore.cachedInfo[1]);
    		regDirectText=(TextView)view.findViewById(R.id.account_login_direct);
    		regDirectText.setOnClickListener(view);
    		regDirectText.setText(AccountStore.cachedInfo[50]);
    		regDirectText=(TextView)view.findViewById(R.id.account_reg_direct);
    		regDirectText.setText(AccountStore.cachedInfo[49]);
    	}
  	} else if(3==type) {
  		TextView title=(TextView)view.findViewById(R.id.account_login_title);
  		title.setText(AccountStore.cachedInfo[51]);
  		title=(TextView)view.findViewById(R.id.account_reg_title);
  		title.setText(AccountStore.cachedInfo[53]);
  		Button b=(Button)view.findViewById(R.id.account_login_btn);
  		b.setOnClickListener(view);
  		b.setText(AccountStore.cachedInfo[52]);
  		EditText pwdText=(EditText)view.findViewById(R.id.account_pwd_confirm_edit);
  		pwdText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
  		title=(TextView)view.findViewById(R.id.account_pwd_title);
  		title.setText(AccountStore.cachedInfo[15]+username);
  		b=(Button)view.findViewById(R.id.account_submit_btn);
  		b.setOnClickListener(view);
  	}
  	// Ends by drawing the verify-code area and the current error without clearing it (isInit
  	// false).
  	updateVerifyCode(view);
  	updateErrorView(view,oper,false,0);
  }
  /**
   * The two progress bars are set independently: autoSign drives the login one and update drives
   * the other.
   */
  public void setLoadingState(AccountView view,boolean autoSign,boolean update) {
  	ProgressBar animator=(ProgressBar)view.findViewById(R.id.account_progress_login);
  	if(animator!=null)
  		animator.setVisibility(autoSign ? View.VISIBLE:View.GONE);
  	animator=(ProgressBar)view.findViewById(R.id.account_progress_reg);
  	if(animator!=null)
  		animator.setVisibility(update ? View.VISIBLE:View.GONE);
  }
  /**
   * validate is a bit mask: bit 16 (or 128 when isPhone) checks the name, 1 the password, 32 the
   * verify code, 64 the confirm field. Example: validate 17 on a non-phone form checks name then
   * password. The loop stops at the first empty field, and only that field's error is drawn.
   */
  public boolean validateInputs(ViewGroup view,byte oper,int validate) {
  	// negative field codes; their negation is the bit to test in validate
  	int against[]={-16,-1,-32,-64};
  	// Indexes into AccountStore.cachedInfo used as the message for an empty field, in the same
  	// order as against.
  	int okay[]={6,7,8,24};
  	int check[]={R.id.account_user_edit,R.id.account_pwd_edit,
  			R.id.account_verify_edit,R.id.account_pwd_confirm_edit};
  	boolean doSign=true;
  	if(isPhone) {
  		against[0]=-128;
  		okay[0]=5;
  	}
  	for(int i=0;i<against.length;i++) {
  		if((validate&-against[i])!=0
  		   && !(doSign=validateField(view,against[i],okay[i],check[i])))
  			break;
  	}
  	if(!doSign)
  		updateErrorView(view,oper,false,0);
  	return doSign;
  }
  /**
   * A missing or hidden field counts as valid. An empty one fails, and records against as the
   * error code unless against is -256.
   */
  public boolean validateField(ViewGroup group,int against,int okay,int drawable) {
  	EditText input=(EditText)group.findViewById(drawable);
  	if(input==null || !input.isShown()) return true;
  	String s=input.getText().toString().trim();
  	if(s==null || s.equals("")) {
  		if(-256!=against)
  			setError(against,AccountStore.cachedInfo[okay]);
  		return false;
  	}
  	return true;
  }
  /**
   * A negative code, as passed by validateField, matches no branch below, so it is stored as is
   * and keeps the given message.
   */
  public void setError(int code,String message) {
  	// map server codes to the negative code of the input field they concern
  	if(code==1 || code==2 || code==104
  	   || code==110 || code==111
  	   || code==110002 || code==110003
  	   || code==130002 || code==130005
  	   || code==130007) errorCode=-16;
  	else if(code==4
  	    || code==110012
  	    || code==110013
  	    || code==120013
  	    || code==130010
  	    || code==130012) errorCode=-1;
  	else if(code==6 || code==257
  	    || code==110031 || code==110032) errorCode=-32;
  	else if(code==103 || code==130018
  			|| code==130019 || code==130020) errorCode=-128;
  	else if(code==130003 || code==130004
  			|| code==130021) errorCode=-64;
  	else errorCode=code;
  	// For a code 0 or above, table text from getErrorText wins over message. Example: code 4 with
  	// loginType 1 sets errorCode -1 and the text at index 29.
  	String s=code<0 ? null:getErrorText(code);
  	errorMessage=s!=null ? s:message;
  }
  /**
   * Replaces the password field with the encrypted, URL-encoded value, so after this call password
   * no longer holds what the user typed. Without the widget, the held value is returned unchanged.
   * An empty password is returned unencrypted, and an exception yields null.
   */
  public final String getEncryptedPassword(ViewGroup view) {
  	EditText user=(EditText)view.findViewById(R.id.account_pwd_edit);
  	if(user==null)
  		return password;
  	password=user.getText().toString().trim();
  	if(password==null || password.equals(""))
  		return password;
  	try {
  		password=ImeGlobals.cipher.AESB64Encrypt(password,"UTF-8");
  		if(password!=null)
  			password=URLEncoder.encode(password);
  	}catch(Exception e) {
  		password=null;
  	}
  	return password;
  }
  /**
   * Also replaces username with its URL-encoded form.
   */
  public final String getEncodedUsername(ViewGroup view) {
  	EditText user=(EditText)view.findViewById(R.id.account_user_edit);
  	if(user==null)
  		return username;
  	username=user.getText().toString().trim();
  	username=URLEncoder.encode(username);
  	return username;
  }
  public String getVerifyCode(ViewGroup view) {
  	EditText user=(EditText)view.findViewById(R.id.account_verify_edit);
  	if(user==null)
  		return verifyCode;
  	// Unlike the name and password, the verify code is not trimmed.
  	verifyCode=user.getText().toString();
  	verifyCode=URLEncoder.encode(verifyCode);
  	return verifyCode;
  }
  public String getSmsCode(ViewGroup view) {
  	EditText user=(EditText)view.findViewById(R.id.account_pwd_confirm_edit);
  	return user==null ? null:URLEncoder.encode(user.getText().toString());
  }
	/**
	 * Record layout as read here: [0] name, [1] password, [2] "true" for a phone account, [3]
	 * phone number. A record of the other kind clears both fields. A null record leaves them as
	 * they were.
	 */
	public void loadSavedAccount() {
		String record[]=AccountStore.loadRecord();
		if(record!=null) {
			boolean isPhone=record[2].equalsIgnoreCase("true");
			String newPwd;
			if(isPhone==this.isPhone) {
				// phone accounts prefer the stored phone number over the user name
				username=isPhone && record[3]!=null && !record[3].equals("") ? record[3]:record[0];
				// A password without a name is dropped.
				if(username==null || username.equals(""))
					newPwd="";
				else newPwd=record[1];
			} else {
				username="";
				newPwd="";
			}
			password=newPwd;
		}
	}
  /**
   * oper 0 sends name, password and isphone, and 1 adds an SMS code. 2 sends only the phone
   * number, 3 the encrypted fields blob, and 4 the stored entry 0 as bduss. Any other oper gives
   * no parameters of its own. Example: oper 0 gives user=…&pass=…&isphone=1.
   */
  public final byte[] buildRequestBody(ViewGroup v,byte oper,boolean loginCheck) {
  	StringBuffer text=new StringBuffer();
  	String t;
  	switch(oper) {
  	case 0:
  		// saveInputs runs first so the record is written with plain values before the getters
  		// below overwrite username and password with encoded ones.
  		saveInputs(v,true);
  		text.append("user=").append(getEncodedUsername(v));
  		text.append('&').append("pass=").append(getEncryptedPassword(v));
  		text.append('&').append("isphone=").append(this.isPhone ? 1:0);
  		break;
  	case 1:
  		saveInputs(v,true);
  		text.append("smscode=").append(getSmsCode(v));
  		text.append('&').append("phonenum=").append(getEncodedUsername(v));
  		text.append('&').append("passwd=").append(getEncryptedPassword(v));
  		break;
  	case 2:
  		text.append("phonenum=").append(getEncodedUsername(v));
  		break;
  	case 3:
  		t=buildEncryptedFields(v);
  		if(t!=null)
  			text.append("fields=").append(t);
  		break;
  	case 4:
  		t=AccountStore.readEntry((byte)0);
  		if(t!=null) text.append("bduss=").append(t);
  		break;
  	}
  	// Verify-code parameters are sent only when a token is held and the caller asks for the check.
  	if(loginCheck && verifyCodeToken!=null  && !verifyCodeToken.equals("")) {
  		text.append('&').append("vcodestr=").append(verifyCodeToken);
  		text.append('&').append("verifycode=").append(getVerifyCode(v));
  	}
  	byte[] result;
  	try {
  		// The body is returned as UTF-8 bytes; an encoding failure returns null.
  		result=text.toString().getBytes("UTF-8");
  	}catch(Exception e) {
  		result=null;
  	}
  	return result;
  }
  public void hideProgress(AccountView view) {
  	ProgressBar progress=(ProgressBar)view.findViewById(R.id.account_progress);
  	if(progress!=null) progress.setVisibility(View.GONE);
  }
  public void setIsPhone(boolean flag){
	  isPhone = flag;
  }
  public final void updateVerifyCode(AccountView view) {
  	TextView text=(TextView)view.findViewById(R.id.account_progress_text);
  	text.setText(AccountStore.cachedInfo[54]);
  	// Without a token the verify group is hidden. Otherwise it is shown with the typed code
  	// restored, and with the fetched bitmap stretched to fit or a centred refresh image until one
  	// arrives.
  	if(verifyCodeToken==null || verifyCodeToken.equals("")) {
  		ViewGroup group=(ViewGroup)view.findViewById(R.id.account_verify_group);
  		group.setVisibility(View.GONE);
  	} else {
  		ViewGroup parent=(ViewGroup)view.findViewById(R.id.account_verify_group);
  		parent.setVisibility(View.VISIBLE);
  		EditText editor=(EditText)parent.findViewById(R.id.account_verify_edit);
  		editor.addTextChangedListener(view);
  		if(verifyCode!=null) editor.setText(verifyCode);
  		ImageView view1=(ImageView)parent.findViewById(R.id.account_verify_image);
  		if(verifyBitmap!=null) {
      	view1.setScaleType(ImageView.ScaleType.FIT_XY);
  			view1.setImageBitmap(verifyBitmap);
  		} else {
      	view1.setScaleType(ImageView.ScaleType.CENTER);
  			view1.setImageResource(R.drawable.account_verify_refresh);
  		}
  	}
  }
  /**
   * errorCode, isPhone, loginType and passwordVisible are left unchanged.
   */
  public void destroy() {
  	verifyCode=null;
  	if(verifyBitmap!=null) {
			// The bitmap is recycled only once, because isRecycled is checked first, then the
			// reference is dropped.
			if(!verifyBitmap.isRecycled())
				verifyBitmap.recycle();
			verifyBitmap=null;
  	}
  	verifyCodeToken=null;
    password=null;
    username=null;
    errorMessage=null;
  }
}
