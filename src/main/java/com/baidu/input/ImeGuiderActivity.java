/*
 * Walks the user through enabling this input method in system settings and then making it the
 * default, showing which step remains through the enabled state of two buttons. Each time the
 * window regains focus, onWindowFocusChanged re-reads the enabled list and the default input
 * method into the imeState bitmask, enables the matching button, and then updateVisibility and
 * updateButtons derive the hints, labels and home button from those enabled flags. A settings
 * observer updates the same buttons while the activity lives. The userNavigating flag marks
 * deliberate departures, so onStop only treats other stops as abandonment, posting a reminder
 * notification and finishing. onCreate must bind the views and load guideTexts before any of this
 * runs.
 */
package com.baidu.input;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.GramUpdateDialog;
import com.baidu.NetworkRequest;
import com.baidu.StatLogRequest;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.DeviceEnv;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public final class ImeGuiderActivity extends Activity implements View.OnClickListener {
    private Button homeButton;
    private View userExperienceView;
    private Button switchImeButton;
    private Button enableImeButton;
    private CheckBox optOutCheckBox;
    private ContentObserver settingsObserver;
    /**
     * Bitmask with bit 1 for enabled and bit 16 for default. It starts from the "state" extra and
     * is replaced by queryImeState on each focus gain.
     */
    private int imeState;
    /**
     * Loaded from the "guide" string list. Indices 0 to 3 are button labels, 4 and 5 are toast
     * messages and 6 is the notification text, so the list needs at least seven entries.
     */
    private String[] guideTexts;
    private View checkBoxContainer;
    /**
     * The "from" extra. When it is null, the back key is swallowed and the home button opens the
     * launcher before finishing.
     */
    private String fromSource;
    /**
     * The "launchFrom" extra, falling back to fromSource. It is forwarded to the reminder
     * notification and to the stat log.
     */
    private String launchSource;
    private boolean switchImeClicked;
    private boolean enableImeClicked;
    /**
     * Set by every deliberate action so that onStop skips the reminder-and-finish path. It is
     * cleared on each focus gain.
     */
    private boolean userNavigating;

    /**
     * Sizes the home button at 182x42 dp and picks its top margin and the root padding from the
     * height/width ratio. Example: 1080x1920 at density 3 gives a ratio of 1.78, so the button is
     * 546x126 px with a 72 px top margin and 42 px padding on all sides. A ratio below 1.6, as in
     * landscape, gives no top margin and no top padding.
     */
    private final void applyScreenLayout() {
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float aspectRatio = (float) metrics.heightPixels / (float) metrics.widthPixels;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (182.0F * metrics.density), (int) (42.0F * metrics.density));
        int btnMarginTop;
        if ((double) aspectRatio >= 1.7D) {
            btnMarginTop = (int) (24.0F * metrics.density);
        } else if ((double) aspectRatio >= 1.6D) {
            btnMarginTop = (int) (14.0F * metrics.density);
        } else {
            btnMarginTop = 0;
        }

        params.setMargins(0, btnMarginTop, 0, 0);
        this.homeButton.setLayoutParams(params);
        int margin = (int) (14.0F * metrics.density);
        if ((double) aspectRatio < 1.6D) {
            this.findViewById(R.id.guide_root).setPadding(margin, 0, margin, margin);
        } else {
            this.findViewById(R.id.guide_root).setPadding(margin, margin, margin, margin);
        }

    }

    // Bit 0x01: this IME is enabled; bit 0x10: this IME is the default input method.
    private final int queryImeState() {
        // Returns 0 when the enabled list is null, even if this IME is the default. Example:
        // enabled but not default yields 1, and enabled and default yields 17.
        int state = 0;
        List<InputMethodInfo> enabledList = ((InputMethodManager) this.getSystemService("input_method")).getEnabledInputMethodList();
        if (enabledList != null) {
            short index = 0;

            while (index < enabledList.size()) {
                if ("com.baidu.input_by".equals(enabledList.get(index).getPackageName())) {
                    state = 1;
                    break;
                }

                ++index;
            }

            if (this.isImeDefault()) {
                state |= 16;
            }

            return state;
        } else {
            return 0;
        }
    }

    /**
     * The default is stored as a "package/class" component string, so it is compared against this
     * package plus the service class name.
     */
    private final boolean isImeDefault() {
        String defaultIme = Settings.Secure.getString(this.getContentResolver(), "default_input_method");
        return defaultIme != null && defaultIme.equals(this.getPackageName() + "/com.baidu.input.ImeService");
    }

    /**
     * Visibility 4 (INVISIBLE) keeps the hint's space in the layout. A hint shows only after its
     * button was clicked and while that step is still pending.
     */
    private final void updateVisibility() {
        int enableHintVisibility = (this.enableImeClicked & this.enableImeButton.isEnabled() ? 1 : 0) == 0 ? 4 : 0;
        this.findViewById(R.id.guide_enable_hint).setVisibility(enableHintVisibility);
        int switchHintVisibility = (this.switchImeClicked & this.switchImeButton.isEnabled() ? 1 : 0) == 0 ? 4 : 0;
        this.findViewById(R.id.guide_switch_hint).setVisibility(switchHintVisibility);
        // The chooser link appears only once both steps are done.
        int chooserVisibility = !this.enableImeButton.isEnabled() && !this.switchImeButton.isEnabled() ? 0 : 4;
        this.findViewById(R.id.guide_chooser).setVisibility(chooserVisibility);
        // The checkbox row is shown only with the chooser, when no grammar update is pending and
        // userExperienceState is nonzero. State 3 pre-checks the box. This code never hides the
        // row again.
        if ((chooserVisibility == 0 & !ImeGlobals.isGramUpdatable ? 1 : 0) != 0) {
            DeviceEnv.initNetwork(this);
            if (ImeGlobals.userExperienceState != 0) {
                this.checkBoxContainer.setVisibility(0);
                if (ImeGlobals.userExperienceState == 3) {
                    this.optOutCheckBox.setChecked(true);
                }
            }
        }
    }

    private final void updateButtons() {
        if (this.enableImeButton.isEnabled()) {
            // -1 is opaque white in ARGB and marks an active step. Disabled buttons get the other
            // color.
            this.enableImeButton.setTextColor(-1);
            this.enableImeButton.setText(this.guideTexts[0]);
        } else {
            this.enableImeButton.setTextColor(-4144960);
            this.enableImeButton.setText(this.guideTexts[2]);
        }

        if (this.switchImeButton.isEnabled()) {
            this.switchImeButton.setTextColor(-1);
            this.switchImeButton.setText(this.guideTexts[1]);
        } else {
            // A disabled switch button reads guideTexts[3] once this IME is the default. Otherwise
            // it keeps the normal switch label, because enabling still comes first.
            if ((this.imeState & 16) != 0) {
                this.switchImeButton.setTextColor(-4144960);
                this.switchImeButton.setText(this.guideTexts[3]);
            } else {
                this.switchImeButton.setTextColor(-4144960);
                this.switchImeButton.setText(this.guideTexts[1]);
            }

        }

        // Home becomes usable only when neither step remains.
        if (!this.enableImeButton.isEnabled() && !this.switchImeButton.isEnabled()) {
            this.homeButton.setTextColor(-1);
            this.homeButton.setEnabled(true);
        } else {
            this.homeButton.setTextColor(-4144960);
            this.homeButton.setEnabled(false);
        }

    }

    @Override
    public final void onClick(View view) {
        boolean isLand = false;
        Intent intent;
        switch (view.getId()) {
            case R.id.guide_checkbox_container:
                // Tapping anywhere on the row toggles the box.
                this.optOutCheckBox.setChecked(!this.optOutCheckBox.isChecked());
                return;
            case R.id.guide_enable_btn:
                this.enableImeClicked = true;
                // Set before leaving for settings so that the resulting stop does not post a
                // reminder or finish.
                this.userNavigating = true;

                try {
                    Intent settingsIntent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
                    settingsIntent.setFlags(337641472);
                    this.startActivity(settingsIntent);
                    String message = this.guideTexts[5];
                    Toast toast = Toast.makeText(this, message, 1);
                    toast.show();
                    return;
                } catch (Exception e) {
                    return;
                }
            case R.id.guide_home_btn:
                this.userNavigating = true;

                try {
                    // An opted-out box triggers a GramUpdateDialog with type 5. The networking
                    // context is set first.
                    if (this.optOutCheckBox.isChecked()) {
                        NetworkRequest.setContext(this);
                        new GramUpdateDialog(this, 5);
                    }

                    // Without a "from" extra, the guide sends the user to the home screen. finish
                    // runs even if this block throws.
                    if (this.fromSource == null) {
                        Intent homeIntent = new Intent();
                        homeIntent.setAction("android.intent.action.MAIN");
                        homeIntent.addCategory("android.intent.category.HOME");
                        this.startActivity(homeIntent);
                    }
                } catch (Exception e) {
                    ;
                }

                this.finish();
                return;
            case R.id.guide_chooser:
                this.userNavigating = true;
                // Counter 208 is bumped on creation and 210 on each chooser visit.
                ImeGlobals.featureFlags.incrementSecondaryShort((short) 210);
                (intent = new Intent()).setClass(this, ImeInputChooserActivity.class);
                // When isLocked is set, the portrait title is used with isLand false. Otherwise
                // the landscape title is used with isLand true.
                if (ImeGlobals.isLocked) {
                    intent.putExtra("title", this.getString(R.string.input_type_port_title));
                } else {
                    intent.putExtra("title", this.getString(R.string.input_type_land_title));
                    isLand = true;
                }

                intent.putExtra("isLand", isLand);
                this.startActivity(intent);
                return;
            case R.id.guide_user_experience:
                this.userNavigating = true;
                (intent = new Intent()).setClass(this, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 10);
                this.startActivity(intent);
                return;
            case R.id.guide_switch_btn:
                this.userNavigating = true;
                this.switchImeClicked = true;

                try {
                    InputMethodManager im = (InputMethodManager) this.getSystemService("input_method");
                    im.showInputMethodPicker();
                    // The toast accompanies the picker dialog. Any exception leaves the switch
                    // flags set.
                    String message = this.guideTexts[4];
                    Toast toast = Toast.makeText(this, message, 1);
                    toast.show();
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                return;
        }

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Marked as navigation, and the layout is recomputed because rotation changes the aspect
        // ratio.
        this.userNavigating = true;
        super.onConfigurationChanged(newConfig);
        this.applyScreenLayout();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without loaded resource file names, the activity finishes before binding any views.
        if (ResourceStrings2.fileNames == null) {
            this.finish();
        } else {
            this.requestWindowFeature(1);
            this.setContentView(R.layout.guider);
            DeviceEnv.applyScreenConfig(this.getResources());

            this.switchImeClicked = false;
            this.enableImeClicked = false;
            this.userNavigating = false;
            this.fromSource = this.getIntent().getStringExtra("from");
            this.launchSource = this.getIntent().getStringExtra("launchFrom");
            if (this.launchSource == null) {
                this.launchSource = this.fromSource;
            }

            this.enableImeButton = (Button) this.findViewById(R.id.guide_enable_btn);
            this.switchImeButton = (Button) this.findViewById(R.id.guide_switch_btn);
            this.homeButton = (Button) this.findViewById(R.id.guide_home_btn);
            this.applyScreenLayout();
            this.enableImeButton.setOnClickListener(this);
            this.switchImeButton.setOnClickListener(this);
            TextView chooserView = (TextView) this.findViewById(R.id.guide_chooser);
            // Paint flags 9 combine underline (8) and anti-alias (1), so the chooser looks like a
            // link.
            chooserView.getPaint().setFlags(9);
            chooserView.setOnClickListener(this);
            this.homeButton.setOnClickListener(this);

            this.checkBoxContainer = this.findViewById(R.id.guide_checkbox_container);
            this.checkBoxContainer.setOnClickListener(this);
            this.userExperienceView = this.findViewById(R.id.guide_user_experience);
            this.userExperienceView.setOnClickListener(this);
            this.optOutCheckBox = (CheckBox) this.findViewById(R.id.guide_optout_checkbox);
            // Runs on the main thread through a Handler created here. It keeps the buttons current
            // while the picker dialog or settings change the default.
            this.settingsObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (com.baidu.input.ImeGuiderActivity.this.isImeDefault()) {
                        com.baidu.input.ImeGuiderActivity.this.imeState = com.baidu.input.ImeGuiderActivity.this.imeState | 16;
                        com.baidu.input.ImeGuiderActivity.this.switchImeButton.setEnabled(false);
                        com.baidu.input.ImeGuiderActivity.this.enableImeButton.setEnabled(false);
                    } else {
                        com.baidu.input.ImeGuiderActivity.this.switchImeButton.setEnabled(true);
                        // Re-enables the switch step and clears bit 16, keeping bit 1. The enable
                        // button is left as it was.
                        com.baidu.input.ImeGuiderActivity.this.imeState = com.baidu.input.ImeGuiderActivity.this.imeState & 1;
                    }

                    com.baidu.input.ImeGuiderActivity.this.updateButtons();
                }
            };

            // The observer watches all of Settings.Secure with descendants, so it fires on
            // unrelated changes too. isImeDefault filters these out.
            this.getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, this.settingsObserver);


            // Value 0 disables the switch button and 1 disables the enable button. Other values
            // leave both enabled until the first focus gain overwrites them.
            this.imeState = this.getIntent().getIntExtra("state", 0);
            switch (this.imeState) {
                case 0:
                    this.switchImeButton.setEnabled(false);
                    break;
                case 1:
                    this.enableImeButton.setEnabled(false);
            }

            this.guideTexts = FileHelper.readStringList(this, "guide");
            ImeGlobals.featureFlags.incrementSecondaryShort((short) 208);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.settingsObserver != null) {
            this.getContentResolver().unregisterContentObserver(this.settingsObserver);
        }

        // guideTexts is dropped here, so label code must not run after destroy.
        this.guideTexts = null;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // keyCode 4 is BACK. It is consumed only when no "from" extra was given, which keeps the
        // user in the guide.
        return keyCode == 4 && this.fromSource == null ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // This path covers leaving without a deliberate action, such as pressing Home. If a step
        // is pending, a notification reopening the main config activity is posted. The fixed id
        // 48424 serves as both request code and notification id, so a repeat replaces the earlier
        // one. Flag 16 auto-cancels it on tap.
        if (!this.isFinishing() && !this.userNavigating) {
            if (this.enableImeButton.isEnabled() || this.switchImeButton.isEnabled()) {
                Intent intent = new Intent(this, ImeMainConfigActivity.class);
                intent.addFlags(268435456);
                intent.putExtra("launchFrom", this.launchSource);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 48424, intent, 134217728);
                Notification notification = (new Notification.Builder(this)).setContentTitle(ImeGlobals.skinPath).setContentText(this.guideTexts[6]).setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_ime_logo).build();
                notification.flags = 16;
                NotificationManager nm = (NotificationManager) this.getApplication().getSystemService("notification");
                if (nm != null) {
                    nm.notify(48424, notification);
                }
            }

            this.finish();
        }

        // Logged on any stop, including after finish, once both steps are done and a launch source
        // is known.
        if (!this.enableImeButton.isEnabled() && !this.switchImeButton.isEnabled() && this.launchSource != null) {
            (new StatLogRequest((byte) 7, this.launchSource)).connect();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after settings, the picker dialog or the chooser. Three cases follow: not
        // enabled shows only the enable step, enabled but not default shows only the switch step,
        // and both done disables both.
        if (hasFocus) {
            this.imeState = this.queryImeState();
            if ((this.imeState & 1) == 0) {
                this.enableImeButton.setEnabled(true);
                this.switchImeButton.setEnabled(false);
            } else if ((this.imeState & 16) == 0) {
                this.enableImeButton.setEnabled(false);
                this.switchImeButton.setEnabled(true);
            } else {
                this.enableImeButton.setEnabled(false);
                this.switchImeButton.setEnabled(false);
            }

            this.updateVisibility();
            this.updateButtons();
            // The flags are reset after refreshing the views, so hints reflect only clicks since
            // the last focus gain and the next unannounced stop counts as abandonment.
            this.switchImeClicked = false;
            this.enableImeClicked = false;
            this.userNavigating = false;
        }
    }
}
