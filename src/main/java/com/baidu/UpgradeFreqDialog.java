/*
 * Offers to start a FreshWordContentTask, with a checkbox, checked by default, that decides
 * whether flag 1802 is written. Confirming writes 1802 = 1 when the box is checked and starts the
 * task, whose callback installs a file through ImeGlobals.core when the first reply string is
 * "true". Declining writes 1802 = 2 when checked and sets the update frequency to 0 in both
 * ImeSettings.upFreq and the UPFREQ preference.
 */
package com.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public class UpgradeFreqDialog extends AbsInstallDialog {
    CheckBox noMoreCheckBox;

    public UpgradeFreqDialog(Context owner) {
        super(owner);

        // owner must be an Activity; otherwise this cast throws ClassCastException.
        Activity mActivity = (Activity) owner;
        View view = mActivity.getLayoutInflater().inflate(R.layout.app_holder1, (ViewGroup)null);
        ((ImageView) view.findViewById(R.id.logo)).setVisibility(View.GONE);

        TextView textView = (TextView)view.findViewById(R.id.apptitle);
        textView.setText(R.string.upfreq);
        textView.setTextSize(17);

        noMoreCheckBox = (CheckBox)view.findViewById(R.id.ckbox);
        noMoreCheckBox.setText(R.string.updiag);
        noMoreCheckBox.setChecked(true);
        showAlert(owner.getString(R.string.preinstall), null, view, R.string.agrepass,
                R.string.resume, 0);
    }

    @Override
    protected boolean isRetryAllowed(int option) {

        if (noMoreCheckBox.isChecked()) {
        	ImeGlobals.featureFlags.writeByte(1802, 1);
        }
        
        new FreshWordContentTask(new UiCallback(){
    		@Override
    		public void toUI( int stateFlag, String[] Xml ){
    			boolean ret;
    	        if(Xml == null || Xml.length == 0)
    	          ret = true;
    	        else 
    	          ret = false;
    	        
    			// A null or empty reply installs nothing; only a first element exactly equal to
    			// "true" triggers installCell on dataDir + fileNames[20].
    			if ( !ret ) {
    				if ( Xml[0].equals( "true" ) ){
    					String libpath = ImeGlobals.dataDir + ResourceStrings2.fileNames[20];
    	    			ImeGlobals.core.installCell(libpath);
    			
    				}
    			}

    		}
    	} ).connect();
    	
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // -2 is DialogInterface.BUTTON_NEGATIVE. While the progress dialog shows, it applies the
        // opt-out writes, clears active and calls onSkip.
        if (progressDialog != null && progressDialog.isShowing() && which == -2) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context
                    .getPackageName() + "_preferences", 0).edit();
            
            if (noMoreCheckBox.isChecked()) {
            	ImeGlobals.featureFlags.writeByte(1802, 2);
            	ImeSettings.upFreq = 0;
        		editor.putString("UPFREQ", String.valueOf( 0 ));
        		editor.commit();
            }
            
            active = false;
            onSkip();
        }
        else if (state == 1) {
            finish();
        }
        else if (which == -1) {
            // isRetryAllowed here always returns true, so this path finishes the dialog.
            if (!(isRetryAllowed(which))) {
                dismissAlert();
            } else {
                finish();
            }
        }
        else {

            // Any other button, including negative without a showing progress dialog, applies the
            // same opt-out writes before finishing.
            SharedPreferences.Editor editor = context.getSharedPreferences(context
                    .getPackageName() + "_preferences", 0).edit();
            if (noMoreCheckBox.isChecked()) {
            	ImeGlobals.featureFlags.writeByte(1802, 2);
            	ImeSettings.upFreq = 0;
        		editor.putString("UPFREQ", String.valueOf( 0 ));
        		editor.commit();
            }
            finish();
        }
    }
}
