/*
 * Hosts several small user-experience screens, chosen by the key byte extra: the plan text with a
 * remember check box, a version dialog, a key-hand mode picker, a notice, an opt-out prompt, a web
 * popup, a share view and the service agreement. onCreate picks the theme, loads the ue2 string
 * list, then either builds a content view or shows a dialog kept in the shared
 * ImeGlobals.alertDialog slot. Dialogs end the activity through onDismiss or the button handler.
 * onStop also finishes it unless an agreement link was just opened. onDestroy saves the remember
 * box, dismisses the shared dialog and drops view references.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.layout.share.ShareView;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.DeviceEnv;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户体验计划
 */
final public class ImeUserExperienceActivity extends Activity implements
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener
        , View.OnClickListener
{
    /**
     * Callback for the opt-out prompt. onSelect receives fromCode when OK is pressed and the code
     * is in the listed set; onCancel receives it on Cancel whatever its value.
     */
    public static interface SelectionListener
    {
        public void onSelect(byte code);
        public void onCancel(byte code);
    }
    
    //mode
    final static byte UESET = 0x00;
    final static byte UEVIEW = 0x01;
    final static byte UEVERSION = 0x02;
    final static byte UEKEYHANDMODE = 0x03;
    final static byte UEKEYHANDSET = 0x04;
    final static byte UEFORCEUPDATE = 0x08;
    final static byte UEPOPUP = 0x0B;
    final static byte UESHAREVIEW = 0x09;
    final static byte UESERVICEAGREEMENT = 0x0A;
    
    /**
     * Read from the key extra, with UESET as the default. UESET has no case in onCreate, so a
     * missing key finishes the activity. onClick(DialogInterface) acts only when this is
     * UEFORCEUPDATE.
     */
    byte mode;
    /**
     * Static, so it is shared by every instance. When it is null, the opt-out answer is not
     * reported.
     */
    public static SelectionListener selectionListener;
    /**
     * Strings from the ue2 list, used by position (0 to 3 and 6 to 11). They are loaded in
     * onCreate and cleared in onDestroy.
     */
    private String[] strings;
    /**
     * Non-null only on the UEVIEW screen, which is how onDestroy knows whether to save its state.
     */
    private CheckBox rememberCheckBox;
    private CheckBox optOutCheckBox;
    /**
     * The left, right and full boxes of the mode dialog, kept mutually exclusive by selectMode.
     */
    private CheckBox[] modeCheckBoxes;
    /**
     * The mode index the OK button saves: 0 is left, 1 is right, and any other value is shown as
     * full.
     */
    private int selectedMode;
    /**
     * Parsed from the from extra in UEFORCEUPDATE; it stays -1 until then.
     */
    private byte fromCode = -1;
    /**
     * Set when the agreement link opens another screen, so the following onStop does not finish
     * this activity.
     */
    private boolean linkClicked = false;

    /**
     * Builds the mode picker, which cannot be cancelled. With setdefault the preselection is 0;
     * otherwise it is the stored KEYHANDMODE, default 2. Only OK saves; closing the dialog by any
     * path reaches onDismiss and finishes the activity.
     */
    private final void showModeDialog(boolean setdefault)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(strings[8]);
        View contentView = ((LayoutInflater)getSystemService(
            Context.LAYOUT_INFLATER_SERVICE)).inflate(
            R.layout.ime_user_experience_set_mode, null);
        dialog.setView(contentView);
        modeCheckBoxes = new CheckBox[3];
        modeCheckBoxes[0] = (CheckBox) contentView.findViewById(R.id.left);
        modeCheckBoxes[1] = (CheckBox) contentView.findViewById(R.id.right);
        modeCheckBoxes[2] = (CheckBox) contentView.findViewById(R.id.full);
                
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Guards against a click arriving after onDestroy has cleared the array. Any view
                // other than the first two boxes counts as full.
                if (modeCheckBoxes != null) {
                    if (v == modeCheckBoxes[0]) {
                        selectMode(0, true);
                    } else if (v == modeCheckBoxes[1]) {
                        selectMode(1, true);
                    } else {
                        selectMode(2, true);
                    }
                }
            }
        };
        modeCheckBoxes[0].setOnClickListener(onClickListener);
        modeCheckBoxes[1].setOnClickListener(onClickListener);
        modeCheckBoxes[2].setOnClickListener(onClickListener);
        if (setdefault) {
            selectedMode = 0;
        } else {
            // This is the file name of the package's default shared preferences, so the value is
            // shared with settings stored there.
            SharedPreferences sp = getSharedPreferences(
                getPackageName() + "_preferences", Activity.MODE_PRIVATE);
            selectedMode = sp.getInt("KEYHANDMODE", 2);
        }
        // set is false because selectedMode already holds the value; this call only updates the
        // boxes.
        selectMode(selectedMode, false);

        dialog.setPositiveButton(R.string.btn_ok,
            new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    saveMode(selectedMode);
                }
            }
        });
        ImeGlobals.alertDialog = dialog.create();
        ImeGlobals.alertDialog.setOnDismissListener(this);
        ImeGlobals.alertDialog.setCancelable(false);
        ImeGlobals.alertDialog.show();
    }
    
    private final void saveMode(int mode) {
        SharedPreferences sp = getSharedPreferences(
            getPackageName() + "_preferences", Activity.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            // commit writes synchronously, and then the in-memory copy ImeSettings.keyHandState is
            // updated to match. Only 0, 1 and 2 reach here from this dialog.
            editor.putInt("KEYHANDMODE", mode);
            editor.commit();
            ImeSettings.keyHandState = (byte)mode;
        }
    }
    
    private View createShareView(Intent intent)
    {
        ShareView view = new ShareView(this, intent);
        return view;
    }
    /**
     * Checks exactly one box: 0 checks the left, 1 the right, and any other value the full box.
     * With set true the choice also becomes the value OK will save. For example, tapping the right
     * box calls selectMode(1, true), and selectedMode becomes 1.
     */
    private final void selectMode(int mode, boolean set) {
        switch (mode) {
        case 0:
            modeCheckBoxes[0].setChecked(true);
            modeCheckBoxes[1].setChecked(false);
            modeCheckBoxes[2].setChecked(false);
            break;
        case 1:
            modeCheckBoxes[0].setChecked(false);
            modeCheckBoxes[1].setChecked(true);
            modeCheckBoxes[2].setChecked(false);
            break;
        default:
            modeCheckBoxes[0].setChecked(false);
            modeCheckBoxes[1].setChecked(false);
            modeCheckBoxes[2].setChecked(true);
            break;
        }
        if (set) {
            selectedMode = mode;
        }
    }
    
    private View createAgreementView()
    {
        // The agreement asset is decoded as UTF-16LE. A missing asset or a decoding error leaves
        // the text empty, and then no link text is found.
        byte[] data = FileHelper.readAsset(this, "zh/service_agreement");
        String fileString = "";
        
        try
        {
            if (data != null) {
                fileString = new String(data, "UTF-16LE");
            }
        }
        catch (Exception e)
        {
            
        }
  
        setTitle(strings[11]);
        SpannableStringBuilder p = new SpannableStringBuilder(fileString);    
        String guide = this.getResources().getString( R.string.service_agreement_1);
        // Only the first occurrence of the service_agreement_1 text becomes a link.
        int connect = fileString.indexOf(guide);

        // 协议文本中找不到链接文字时不设置链接
        if (connect >= 0) {
            p.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    // The click is marked before screen type 30 opens with uriTable[36], so onStop
                    // keeps this activity alive while that screen is on top.
                    linkClicked = true;
                    ActivityIntents.openScreen(ImeUserExperienceActivity.this,
                            (byte) 30, ResourceStrings2.uriTable[36]);
                }
                    
            }, connect, connect + guide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        }
        
        LinearLayout itemView = new LinearLayout(this);
        itemView.setOrientation(LinearLayout.VERTICAL);
        
        TextView textView =  new TextView(this);
        textView.setText(p);
        // LinkMovementMethod passes taps to the ClickableSpan; without it the link would not
        // react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        itemView.addView(textView);
        
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(itemView);
    
        return scrollView;
    }
    private View createUeView(){
        // Uses the same decoding and empty-text fallback as the agreement view, but this text
        // carries no link.
        byte[] data = FileHelper.readAsset(this, "zh/ue");
        String fileString = "";
        
        try
        {
            if (data != null) {
                fileString = new String(data, "UTF-16LE");
            }
        }
        catch (Exception e)
        {
            
        }
  
        setTitle(strings[0]);
        LinearLayout itemView = new LinearLayout(this);
        itemView.setOrientation(LinearLayout.VERTICAL);
        
        TextView textView =  new TextView(this);
        textView.setText(fileString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        rememberCheckBox = new CheckBox(this);
        rememberCheckBox.setText(strings[1]);
        // The initial state comes from flag 1839 and is written back there in onDestroy.
        rememberCheckBox.setChecked(ImeGlobals.featureFlags.readBoolean(1839));
        itemView.addView(textView);
        itemView.addView(rememberCheckBox);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(itemView);
        return scrollView;
    }
    
    
    /**
     * Shows a notice with strings[9] as its message and ImeGlobals.skinPath as its title. The
     * close button has no listener, so closing goes through onDismiss and finishes the activity.
     */
    private final void showNoticeDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);  
        builder.setMessage(strings[9]);  
        builder.setTitle(ImeGlobals.skinPath ); 
        builder.setNeutralButton(R.string.btn_close, null);  
        builder.setCancelable(false);
        ImeGlobals.alertDialog=builder.create();
        ImeGlobals.alertDialog.setOnDismissListener(this);
        ImeGlobals.alertDialog.show();  
    }
    
    /**
     * Shows the version information in a dialog rather than as a content view, so onCreate leaves
     * view null and skips setContentView. Sizes and padding come from ImeGlobals values.
     */
    private final void createVersionView()
    {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        
        LinearLayout itemView = new LinearLayout(this);
        itemView.setOrientation(LinearLayout.VERTICAL);          
        itemView.setPadding(ImeGlobals.capsState, 0, ImeGlobals.capsState, ImeGlobals.layoutType);
        
        TextView textView;
        StringBuffer sb = new StringBuffer();
        textView = new TextView(this);
        textView.setTextSize(ImeGlobals.shiftState+3);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(Color.WHITE);
        // The first line reads strings[10], a colon, then v followed by ImeGlobals.fontPath.
        textView.setText(sb.append("\n" + strings[10] + ":").append('v').append(ImeGlobals.fontPath)
            .toString());
        itemView.addView(textView);
              
        sb = new StringBuffer();
        textView = new TextView(this);
        textView.setTextSize(ImeGlobals.shiftState);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(Color.WHITE);
        sb.append("IC:");
        sb.append(ImeGlobals.core.PlGetCoreVersion());
        sb.append("-");
        sb.append(ImeGlobals.core.PlCellGetSysVER());
        // The WT line appears only when coreVersionInfo has exactly four entries. For example,
        // entries 1, 2, 3 and 4 give WT:1M2X3P4.
        if (ImeGlobals.coreVersionInfo != null && ImeGlobals.coreVersionInfo.length == 4) {
            sb.append('\n');
            sb.append("WT:");
            sb.append(ImeGlobals.coreVersionInfo[0]);
            sb.append("M");
            sb.append(ImeGlobals.coreVersionInfo[1]);
            sb.append("X");
            sb.append(ImeGlobals.coreVersionInfo[2]);
            sb.append("P");
            sb.append(ImeGlobals.coreVersionInfo[3]);
        }

        // The ID line holds the result of getDeviceCode, which may be empty.
        textView.setText(sb.append('\n').append(
            "ID:" + getDeviceCode()).append('\n').toString());
        itemView.addView(textView);
        textView = new TextView(this); 
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(ImeGlobals.shiftState+3);
        textView.setText(strings[2]);
        itemView.addView(textView);
        
        textView = new TextView(this); 
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
        textView.setGravity(Gravity.LEFT); 
        textView.setTextColor(Color.WHITE);     
        textView.setTextSize(ImeGlobals.shiftState+3);
        textView.setText(strings[3]);
        // The underlined strings[3] line is the only clickable item; onClick(View) opens it as
        // screen type 30.
        textView.setOnClickListener(this);
        itemView.addView(textView);
     
        
        textView = new TextView(this); 
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.GRAY);    
        textView.setTextSize(ImeGlobals.shiftState);
        textView.setText("\n"+strings[6]);
        itemView.addView(textView);
        
        textView = new TextView(this); 
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.GRAY);  
        // The footer text is 7 units smaller than the base size shiftState.
        textView.setTextSize(ImeGlobals.shiftState - 7);
        textView.setText(strings[7] + "\n");
        itemView.addView(textView);

        scrollView.addView(itemView); 
        
        AlertDialog.Builder builder=new AlertDialog.Builder(this);  
        builder.setTitle(R.string.app_name);  
        builder.setIcon(R.drawable.ic_launcher_ime);  
        builder.setView(scrollView);
        ImeGlobals.alertDialog=builder.create();
        ImeGlobals.alertDialog.setOnDismissListener(this);
        ImeGlobals.alertDialog.show();
    }
    
    /**
     * Takes the hex digest from md5HexOfString over the stable device id written twice plus a
     * fixed suffix, turns hex letters into digits, and returns the first 12 characters. A null
     * digest gives twelve zeros instead.
     */
    private final String buildDeviceCodePrefix()
    {
        String device = DeviceEnv.getStableDeviceId(this);
        char [] psw = DeviceEnv.md5HexOfString(device+device+"_SALT_PLACEHOLDER");
        
        if(psw == null)
        {
            return "000000000000";
        }
        
        StringBuilder keys = new StringBuilder();
        
        // 十六进制字母 a-f / A-F 映射为数字 2-7，其余字符不变
        for(int i = 0; i < 12; i++)
        {
            char c;
            if (psw[i] >= 'a' && psw[i] <= 'f')
            {
                // For example, 'c' (99) minus 47 gives 52, which is '4'. 'C' (67) minus 15 also
                // gives '4', so letter case does not change the result.
                c = (char) (psw[i] - 47);
            }
            else if (psw[i] >= 'A' && psw[i] <= 'F')
            {
                c = (char) (psw[i] - 15);
            }
            else
            {
                c = psw[i];
            }

            keys.append(c);
        }

        return keys.toString();
    }
    
    /**
     * Builds the displayed ID: the 12-character prefix, followed by the upper-cased statParams[0]
     * with letters rotated by 12, digits rotated by 5, and the whole written in reverse order. A
     * null or empty value returns an empty string without any prefix.
     */
    private final String getDeviceCode(){
        
        if (DeviceEnv.statParams[0] == null) {
            return "";
        }
        
        String mac = DeviceEnv.statParams[0].toUpperCase();
        if (mac.length() == 0) {
            return "";
        }
        
        char[] arr = mac.toCharArray();
        StringBuilder keys = new StringBuilder();    
        
        for(int code : arr) {

            // Letters A to Z move 12 places and wrap around. For example, A (65) becomes M (77),
            // and T (84) becomes 96, which wraps to 96 minus 91 plus 65, giving F (70).
            if( code > 64 && code < 91 ) {
                code += 12;

                if( code >= 91 ) {
                    code -= 91;
                    code += 65;//A
                }
            }

            // A rotated letter never lands in 48 to 57, so only original digits are shifted here.
            // For example, 7 (55) becomes 60 and wraps to 2 (50). Other characters pass through
            // unchanged.
            if( code > 47 && code < 58 ) {
                code += 5;

                if( code >= 58 ) {
                    code -= 58;
                    code += 48;//0
                }
            }
        
            // Inserting at index 0 reverses the order. For example, AB:1 yields 6:NM.
            keys.insert(0, (char)code);
        }
        return buildDeviceCodePrefix() + keys.toString();
    }
    
    
    /**
     * Builds the opt-out prompt from vc_dialog, with the title, symbol and check box hidden so
     * only the statement shows. Both buttons call onClick(DialogInterface), which finishes the
     * activity. No dismiss listener is set, and the back key cannot cancel the dialog.
     */
    private final void showOptOutDialog(){
        View content = this.getLayoutInflater().inflate(R.layout.vc_dialog, null);
        TextView title = (TextView)content.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        ImageView imgView = (ImageView)content.findViewById(R.id.symbol);
        imgView.setVisibility(View.GONE);
        TextView tipMsg = (TextView)content.findViewById(R.id.message);
        tipMsg.setText(R.string.improve_plan_statment);
        tipMsg.setTextSize(17);
        optOutCheckBox = (CheckBox)content.findViewById(R.id.optout_check_box);
        optOutCheckBox.setText(R.string.opt_out_tip);
        optOutCheckBox.setChecked(false);
        optOutCheckBox.setVisibility(View.GONE);

        AlertDialog.Builder builder=new AlertDialog.Builder(this);  
        builder.setTitle(R.string.opt_out_ue);  
        builder.setView(content);
        builder.setIcon(R.drawable.ic_launcher_ime);
        builder.setPositiveButton(R.string.btn_ok, this);
        builder.setNegativeButton(R.string.btn_cancel, this);
        builder.setCancelable(false);
        ImeGlobals.alertDialog = builder.create();
        ImeGlobals.alertDialog.show();
    }
    
    @Override
    protected final void onCreate(Bundle bundle)
    {
        // Stat params are built first because getDeviceCode reads statParams[0].
        DeviceEnv.buildStatParams(ImeUserExperienceActivity.this);
        mode = getIntent().getByteExtra("key", UESET);
        // setTheme must run before super.onCreate to take effect. Only the UE text and agreement
        // screens change theme, and ImeGlobals.lastKeyCode chooses which one.
        if (mode == UEVIEW || mode == UESERVICEAGREEMENT) {
            setTheme(ImeGlobals.lastKeyCode >= 14 ?
                android.R.style.Theme_DeviceDefault : android.R.style.Theme);
        }        
        super.onCreate(bundle);
        strings = FileHelper.readStringList(this, "ue2");
        View view = null;
        switch (mode)
        {
            case UEVIEW:
            {
                view = createUeView();
            }
            break;
            case UEVERSION:
            {
                createVersionView();
            }
            break;
            case UEKEYHANDMODE:
            {
                // Flag 1801 is cleared before the picker opens. A khtype of 1 asks for the default
                // preselection.
                ImeGlobals.featureFlags.writeBoolean(1801, false);
                showModeDialog(getIntent().getByteExtra("khtype",
                    (byte)0) == 1);
            }
            break;
            case UEKEYHANDSET:
            {
                showNoticeDialog();
            }
            break;
            case UEFORCEUPDATE:
            {
                try
                {
                    // A missing, non-numeric or out-of-range from string throws, and the activity
                    // finishes without showing the prompt.
                    fromCode = Byte.parseByte(getIntent().getStringExtra("from"));
                }
                catch(Exception e)
                {
                    finish();
                    return;
                }
                showOptOutDialog();
            }
            break;
            case UEPOPUP:
            {
                showWebPopup();
            }
            break;
            case UESHAREVIEW:
                view = createShareView(this.getIntent());
                break;                
            case UESERVICEAGREEMENT:
                view = createAgreementView();
                break;
            default:
            {
                finish();
                return;
            }
        }
        // Dialog-based modes leave view null and keep the default content.
        if (view != null) {
            setContentView(view);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The box is persisted only when the UE screen built it, and the flags are then flushed.
        if (rememberCheckBox != null) {
            ImeGlobals.featureFlags.writeBoolean(1839,
                rememberCheckBox.isChecked());
            ImeGlobals.featureFlags.flush(true);
        }
        // Dismisses whatever dialog is in the shared slot and clears it, so later code sees no
        // stale dialog.
        if (ImeGlobals.alertDialog != null) {
            ImeGlobals.alertDialog.dismiss();
            ImeGlobals.alertDialog = null;
        }
        rememberCheckBox = null;
        modeCheckBoxes = null;
        strings = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Any stop not caused by finishing ends the activity, except the single stop right after
        // the agreement link was tapped. The flag is reset, so the next stop finishes.
        if(!isFinishing())
        {
            if(linkClicked)
            {
                linkClicked = false;
                return;
            }
            
            finish();
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        // Every dialog given this listener closes the activity along with itself.
        finish();
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the opt-out prompt is handled here; other modes ignore the call.
        if(mode != UEFORCEUPDATE){return;}
        if(which == DialogInterface.BUTTON_POSITIVE)
        {
            // OK stores 1 in flag 1802 and reports fromCode only for codes 1 to 15 and 17 to 22. A
            // code of 16, or any other value, is stored but not reported. Cancel reports any code,
            // and both paths end with finish().
            ImeGlobals.featureFlags.writeByte(1802, 1);
            switch(this.fromCode)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                {
                    if(selectionListener != null)
                    {
                        selectionListener.onSelect(fromCode);
                    }
                }
                break;                
            }
        }
        else if(which == DialogInterface.BUTTON_NEGATIVE)
        {
            if(selectionListener != null)
            {
                selectionListener.onCancel(fromCode);
            }
        }
        finish();
    }
    @Override
    public void onClick(View v)
    {
        // Opens strings[3], the text of the underlined line, as screen type 30.
        ActivityIntents.openScreen(this, (byte) 30,
                strings[3]);
    }
    
    private void showWebPopup() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        WebView webView =new WebView(this);
        webView.loadUrl(ResourceStrings2.uriTable[46]);
        linearLayout.addView(webView);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_personal);
        builder.setView(linearLayout);
        ImeGlobals.alertDialog=builder.create();
        ImeGlobals.alertDialog.setOnDismissListener(this);
        ImeGlobals.alertDialog.show();
        // The width is changed after show() to 80 percent of ImeGlobals.keyPosX; for example, 1080
        // gives 864.
        Window dialogWindow = ImeGlobals.alertDialog.getWindow();
        WindowManager.LayoutParams dialogWindowAttributes = dialogWindow.getAttributes();  
        dialogWindowAttributes.width = (int) (ImeGlobals.keyPosX * 0.8);
        dialogWindow.setAttributes(dialogWindowAttributes);
    }
}
