/*
 * Drives a modal progress dialog and alert dialog for an install or update flow, reacting to
 * worker callbacks that arrive through the two toUI methods. Each toUI call records state, message
 * or progress, then posts this object as a Runnable to the handler, so run() picks the alert text
 * from the byte state on the handler's thread. Button clicks and dismissals funnel into finish(),
 * which ends the hosting ImeUpdateActivity. clean() must be called on teardown: it cancels both
 * tasks, closes the dialogs without triggering finish(), and nulls the handler so later callbacks
 * post nothing.
 */
package com.baidu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;

import java.net.URLDecoder;

public abstract class AbsInstallDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
        UiCallback, UiCallback2, Runnable {
    
    protected ProgressDialog progressDialog;

    protected AlertDialog alertDialog;

    protected String title;

    protected String message;

    protected String[] installerStrings;

    protected byte state;

    protected int progress;

    protected boolean progressStyleNeeded;

    protected int baseProgress;

    protected boolean showCancelButton = true;

    protected Handler handler;

    protected boolean active;

    protected Context context;

    protected NetworkRequest installTask;

    protected BaseWorkerTask updateTask;

    public AbsInstallDialog(Context context) {
        this.context = context;
        // installerStrings is indexed by the byte ids given to buildAlert and buildProgress and by
        // the fixed indexes in run(); clean() sets it to null, so those paths must not run
        // afterwards.
        this.installerStrings = FileHelper.readStringList(context, "installer");
        // A Handler made with no arguments binds to the constructing thread's looper, so run()
        // executes there; dialog calls in run() need that to be the UI thread.
        this.handler = new Handler();
        active = true;
    }

    /**
     * Maps 0..9 to '0'..'9' and 10..15 to 'a'..'f'; for example 11 gives 'a' + 1 = 'b'.
     */
    private static char hexDigit(byte val) {
    	return val < 10 ? (char) (val + '0') : (char) (val - 10 + 'a');
    }

    /**
     * Test if each byte of the given array, written as one hex digit, matches the given string
     * 
     * @param digest
     *            byte array to test
     * @param hex
     *            hex string to test against
     * @return equality of byte array and given hex string
     */
    public static boolean hexEquals(byte[] digest, String hex) {
        // One lowercase character is built per byte, so the digest {1, 10, 15} yields "1af" and
        // equals only that exact string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digest.length; ++i) {
            builder.append(hexDigit(digest[i]));
        }
        return builder.toString().equals(hex);
    }

    /**
     * Callback for status report
     * 
     * @param event
     * @param params
     */
    protected void onStatus(int event, String[] params) {

    }

    protected final void showAlert(String title, String msg, View view,
            int positiveButton, int negativeButton, int neutralButton) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        if (view == null) {
        	dialog.setMessage(msg);
        } else {
        	dialog.setView(view);
        }
        dialog.setIcon(R.drawable.ic_ime_logo);
        dialog.setCancelable(false);
        // A resource id of 0 leaves that button out; each shown button reports to onClick on this
        // object.
        if (positiveButton != 0) {
        	dialog.setPositiveButton(positiveButton, this);
        }
        if (negativeButton != 0) {
        	dialog.setNegativeButton(negativeButton, this);
        }
        if (neutralButton != 0) {
        	dialog.setNeutralButton(neutralButton, this);
        }
        // Cancelable is set again on the built dialog together with outside-touch, so neither back
        // nor a tap outside closes it; any dismissal goes to onDismiss and so to finish().
        alertDialog = dialog.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(this);
        alertDialog.show();
    }
    
	protected void onUiEvent(int event, int data) {}

	protected void updateProgress(String progress) {
		// Maps the worker's 0..100 value onto the range above baseProgress: with baseProgress 20
		// and "50", percent = 20 + 80 * 50 / 100 = 60, then clamped to 0..100. A non-numeric
		// string makes parseFloat throw before the active check.
		float fraction = Float.parseFloat(progress);
		int percent = baseProgress + (int) ((100 - baseProgress) * fraction / 100);
		if (percent > 100) {
			percent = 100;
		} else if (percent < 0)
			percent = 0;
		if (!active || progressDialog == null)
			return;
		progressDialog.setProgress(percent);
	}

	/**
	 * Returns the UTF-8 URL-decoded form, or the input unchanged if decoding throws, for example
	 * on a malformed percent escape.
	 */
	protected final String decodeUrl(String str) {
        try {
        	return URLDecoder.decode(str, "UTF-8");
        } catch(Exception e) {}
        return str;
	}

    protected final void buildAlert(byte id, String msg, int positive, int negative, int neutral) {
        showAlert(installerStrings[id], msg, null, positive, negative, neutral);
    }

    protected final void buildProgress(byte id, String message) {
        buildProgress(installerStrings[id], message);
    }

    protected final void buildProgress(String title, String message) {
        boolean firstTime;
        // A visible progress dialog is reused and only its title and message change; a new one is
        // created and shown only when none exists or the old one is hidden, which is what
        // firstTime records.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (showCancelButton) {
            	progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context
                    .getString(R.string.btn_cancel_2), this);
            }
            progressDialog.setIcon(R.drawable.ic_ime_logo);

            progressDialog.setOnDismissListener(this);
            firstTime = true;
        } else
            firstTime = false;
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // progressStyleNeeded is a one-shot request: the switch to a horizontal 0..100 bar happens
        // once, the flag is cleared, and the bar starts at baseProgress capped at 100.
        if (progressStyleNeeded) {
            progressStyleNeeded = false;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(false);
            progress = baseProgress + 0;
            if (progress > 100) {
            	progress = 100;
            }
            progressDialog.setProgress(progress);
        }
        if (firstTime)
            progressDialog.show();
    }

	public void clean() {
		// Tasks are stopped first so they stop reporting, then both dialogs close with their
		// dismiss listeners removed so closing does not call finish(); finally active false makes
		// run() return at once and a null handler stops toUI from posting.
		ImeGlobals.featureFlags.flush(true);
		if (updateTask != null) {
			updateTask.cancel();
			updateTask = null;
		}
		if (installTask != null) {
			installTask.setAborted(true);
			installTask = null;
		}
		dismissAlert();
		dismissProgress(false);
		active = false;
		handler = null;
		installerStrings = null;
	}

	/**
	 * With checkVisible true a hidden dialog is left alone and the field kept. The dismiss
	 * listener is removed before dismiss() so this closing does not reach onDismiss and finish().
	 */
	protected void dismissProgress(boolean checkVisible) {
        if (progressDialog == null)
            return;
        if (checkVisible && !progressDialog.isShowing())
            return;
        progressDialog.setOnDismissListener(null);
        progressDialog.dismiss();
        progressDialog = null;
    }

    protected boolean isRetryAllowed(int type) {
        return true;
    }

    protected void finish() {
        // Acts only when hosted by an ImeUpdateActivity that is not already finishing; since
        // finish() makes isFinishing() true, later clicks or dismissals do not call onFinish
        // again.
        if (context instanceof ImeUpdateActivity && !((ImeUpdateActivity) context).isFinishing()) {
            onFinish();
            ((ImeUpdateActivity) context).finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int type) {
        // The cancel button of a visible progress dialog takes precedence: active goes false so
        // pending run() posts do nothing, and onSkip takes over. State 1 means a final message is
        // shown, so any button just finishes. A positive click finishes unless isRetryAllowed
        // refuses, in which case only the alert closes; negative and neutral clicks call
        // onNegativeClick and then finish.
        if (progressDialog != null && progressDialog.isShowing() && type == ProgressDialog.BUTTON_NEGATIVE) {
			active = false;
			onSkip();
            return;
        }
        if (state == 1) {
        	finish();
        	return;
        }
        if (type == DialogInterface.BUTTON_POSITIVE) {
            if (!isRetryAllowed(type)) {
            	dismissAlert();
            	return;
            }
        } else {
            onNegativeClick();
        }
        finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    protected void onNegativeClick() {
    }

    @Override
    public void run() {
        if (!active)
        	return;
        // States 5, 6, 1 and 3 close a visible progress dialog and show a fixed installer string;
        // 5 and 6 also set state 1 so the next button press finishes. State 0 shows the message
        // field. Other states show nothing, and every alert here has title string 51 and only a
        // neutral OK button.
        switch (state) {
        case 5:
            dismissProgress(true);
            state = 1;
            buildAlert((byte) 51, installerStrings[16], 0, 0, R.string.btn_confirm_ok);
            break;
        case 6:
            dismissProgress(true);
            state = 1;
            buildAlert((byte) 51, installerStrings[58], 0, 0, R.string.btn_confirm_ok);
            break;
        case 1:
            dismissProgress(true);
            buildAlert((byte) 51, installerStrings[57], 0, 0, R.string.btn_confirm_ok);
            break;
        case 3:
            dismissProgress(true);
            buildAlert((byte) 51, installerStrings[30], 0, 0, R.string.btn_confirm_ok);
            break;
        case 0:
            buildAlert((byte) 51, message, 0, 0, R.string.btn_confirm_ok);
            break;
        }
    }

    protected void dismissAlert() {
        if (alertDialog != null) {
            alertDialog.setOnDismissListener(null);
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    protected void onFinish() {
    }
    protected void onSkip() {
    	finish();
    }
    
	@Override
	public void toUI(int event, int data) {
		// The subclass hook runs first, then run() is posted unless clean() has cleared the
		// handler.
		onUiEvent(event, data);
		if (handler != null) {
			handler.post(this);
		}
	}

	@Override
	public void toUI(int event, String[] params) {
		// Null or empty params mark the worker as done (state 1) so run() shows the closing
		// message. Event 40 carries a progress value in params[0] and updates the bar without
		// posting run(); other events go to onStatus, which may set state or message before run()
		// executes.
		if (params == null || params.length == 0) {
			state = 1;
		} else {
            if (event == 40) {
            	updateProgress(params[0]);
            	return;
            }
            onStatus(event, params);
        }
        if (handler != null) {
        	handler.post(this);
        }
	}

}
