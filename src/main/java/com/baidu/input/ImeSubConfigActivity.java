/*
 * Builds one settings screen of the input method from the intent and routes its preference clicks.
 * onCreate first loads string tables, directories, screen config, app info, the engine and stat
 * parameters. It then creates a SettingsPreferenceController for the intent's "settype" byte, and
 * every click passing through onPreferenceTreeClick reaches that controller after a few keys get
 * local dialogs or sub-activities. For type 7 the screen shows either the two symbol preferences
 * or the two character-count preferences, chosen by the stored "up_down_move_way", and swaps them
 * when the choice dialog changes it. The finishOnStop, returningFromSubScreen and showMenuLogo
 * flags decide in onStop whether the activity finishes once hidden.
 */
package com.baidu.input;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;

import solvavo.views.EditTextDialog;

import com.baidu.DialogUtil;
import com.baidu.ToastHelper;
import com.baidu.input.pref.CleanNetWorkCiKuPref;
import com.baidu.input.pref.SettingsPreferenceController;
import com.baidu.input.pref.SynNetWorkCiKuPref;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.util.AccountLoginHelper;
import com.wellelor.lib.utils.SPUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * ime config activity
 */
final public class ImeSubConfigActivity extends PreferenceActivity
{
    //===========
    // Members
    //===========
    private SettingsPreferenceController clickHandler;
    /**
     * Cleared on every onStart; if it is true at stop time while showMenuLogo is false, onStop
     * keeps the activity alive and clears it again.
     */
    public boolean returningFromSubScreen;
    /**
     * Read from the "menulogo" extra, default false; when true, onStop finishes the activity even
     * if returningFromSubScreen is set.
     */
    public boolean showMenuLogo;
    /**
     * Becomes true at the end of onCreate's setup and false as the first step of onDestroy.
     */
    public boolean activityAlive;
    /**
     * Both are remembered by onPreferenceTreeClick when their key is clicked, so onActivityResult
     * can run them for request codes 10 and 9; they stay null until then.
     */
    private CleanNetWorkCiKuPref cleanNetWorkPref;
    private SynNetWorkCiKuPref synNetWorkPref;
    /**
     * These four are looked up only for type 7 in onCreate, and updateMoveWayPrefs needs all of
     * them.
     */
    private Preference singleMoveSymbolPref;
    private Preference doubleMoveSymbolPref;
    private Preference singleMoveCharCountPref;
    private Preference doubleMoveCharCountPref;
    /**
     * Cleared just before a sub-activity is started so that the next onStop returns without
     * finishing; onStop then sets it back to true.
     */
    private boolean finishOnStop = true;

    /**
     * All four move preferences are removed first so re-adding never creates duplicates; 0 brings
     * back the symbol pair and any other value the count pair, e.g. way 1 appends the single and
     * double count preferences at the end of the screen.
     */
    private void updateMoveWayPrefs(PreferenceScreen screen, int moveWay) {

        screen.removePreference(singleMoveCharCountPref);
        screen.removePreference(doubleMoveCharCountPref);
        screen.removePreference(singleMoveSymbolPref);
        screen.removePreference(doubleMoveSymbolPref);

        if (moveWay == 0){
            screen.addPreference(singleMoveSymbolPref);
            screen.addPreference(doubleMoveSymbolPref);
        }else{
            screen.addPreference(singleMoveCharCountPref);
            screen.addPreference(doubleMoveCharCountPref);
        }
    }

    /**
     * Sets the title, not the summary: the stored string under preKey is looked up in the
     * valuesResId array, and the label at the same index in keysResId is formatted into keysTemp.
     * Example: stored "1", values {"0","1"}, labels {"A","B"} gives index 1 and a title built from
     * "B"; a stored value matching nothing falls back to index 0.
     */
    private void updateSummaryFromArray(String preKey, String defaultKeyIndex, int keysResId, int valuesResId, int keysTemp){
        Preference pref =  findPreference(preKey);

        if (pref != null){
            // The file name packageName + "_preferences" is the one the default preference manager
            // uses, so this reads the values written by the screen's own preferences.
            SharedPreferences prefs = getSharedPreferences(getPackageName()+ "_preferences",0);
            String keyIndex = (String)SPUtils.get(prefs, preKey, defaultKeyIndex);

            String[] keys = getResources().getStringArray(keysResId);
            String[] mathVals = getResources().getStringArray(valuesResId);
            int indexSelected = 0;
            for(int i = 0; i < mathVals.length; i++)
            {
                if (mathVals[i].equals(keyIndex))
                {
                    indexSelected = i;
                    break;
                }
            }

            String title = getString(keysTemp, keys[indexSelected]);
            pref.setTitle(title);
        }

    }

    /**
     * Acts only when the result is RESULT_OK and the boolean extra "result" is true; a null intent
     * counts as false, so nothing runs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        boolean dataValue = false;
        if (data != null) {
            dataValue = data.getBooleanExtra("result", false);
        }
        if (resultCode == RESULT_OK && dataValue) {
            switch (requestCode) {
                case 9:
                    if(null != synNetWorkPref) {
                        synNetWorkPref.excute();
                    }
                    break;
                case 10:
                    if(null != cleanNetWorkPref) {
                        cleanNetWorkPref.excute();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    //===========
    // Mtd
    //===========
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ResourceStrings2.loadStringTables(this, true);
        DeviceEnv.initDirectories(this);
        DeviceEnv.applyScreenConfig(getResources());
        DeviceEnv.initAppInfo(this);
        ImeGlobals.initEngine(this);
        DeviceEnv.buildStatParams(this);

        // 获取标题、已走数据
        byte type = 0;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The type byte defaults to 0 and selects the controller's behaviour; the title is
            // only replaced when a non-empty one is passed.
            type = intent.getByteExtra("settype", (byte)0);
            String title = intent.getStringExtra("title");
            showMenuLogo = intent.getBooleanExtra("menulogo", false);
            if (null != title && title.length() > 0)
                this.setTitle(title);
        }

        if (ImeGlobals.isInitDone)
            FileHelper.copyTempFiles(this);
        if (ImeGlobals.lastKeyCode >= 5)
            AccountLoginHelper.logoutIfLoggedIn(this);

        // The controller is built after the engine and string tables are ready, and before the
        // type-7 preferences are looked up.
        clickHandler = new SettingsPreferenceController(this, type);
        this.activityAlive = true;
        DeviceEnv.initNetwork(this);

        if (type == 7) {
            // With nothing stored the default of 1 applies, so the character-count pair is shown.
            int moveWay = (Integer) SPUtils.get(ImeSubConfigActivity.this, getPackageName() + "_preferences", "up_down_move_way", 1);
            PreferenceScreen screen = getPreferenceScreen();

            singleMoveSymbolPref = findPreference("single_move_symbol");
            doubleMoveSymbolPref = findPreference("double_move_symbol");
            singleMoveCharCountPref = findPreference("single_move_char_count");
            doubleMoveCharCountPref = findPreference("double_move_char_count");
            updateMoveWayPrefs(screen, moveWay);
            // The same title is refreshed again on every focus gain in onWindowFocusChanged.
            updateSummaryFromArray("sound_solution", "0", R.array.sound_solution, R.array.sound_solution_temp, R.string.sound_solution);
        }
    }
    //>> End of onCreate() >> }]

    protected final void onDestroy()
    {
        // Cleared before super.onDestroy so the flag already reads false during teardown.
        activityAlive = false;
        super.onDestroy();

        // GENERAL CLEAN-UP:

        // clean up dialog box
        if (ImeGlobals.alertDialog != null)
        {
            // The shared global dialog is dismissed and the reference dropped when this screen is
            // destroyed.
            ImeGlobals.alertDialog.dismiss();
            ImeGlobals.alertDialog = null;
        }

        ImeGlobals.featureFlags.flush(false);
        //--------------------
        // Force GC
        //--------------------
        System.gc();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 不同项目点击行为
     *
     * @param screen screen
     * @param preference pref
     * @return boolean
     */
    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen screen,
                                               final Preference preference)
    {
        // A preference without a key skips the local switch but still reaches the controller and
        // super below.
        String key = preference.getKey();
        if (key != null) {
            if (key.equals("CIKUNETWORKCLEAN")) {
                // The cast preference is kept for onActivityResult, which runs it when the result
                // for request code 10 or 9 returns.
                cleanNetWorkPref = (CleanNetWorkCiKuPref)preference;
            } else if (key.equals("CIKUNETWORKSYN")) {
                synNetWorkPref = (SynNetWorkCiKuPref)preference;
            }
            EditTextDialog dialog;
            // Keys not listed here get no local action; they are handled by the controller call
            // after the switch.
            switch (key){
                case "tool_bar": {
                    // The tool bar activity will cover this screen, so the next onStop must not
                    // finish it.
                    finishOnStop = false;
                    Intent i = new Intent(this, ToolBarActivity.class);
                    startActivity(i);
                    break;
                }
                case "single_move_char_count":
                    dialog = new EditTextDialog(this);
                    dialog.setTitle("设置字数");
                    dialog.setHint("请输入不小于10的字数");
                    // The field is prefilled with the stored count, default 10; text that is not
                    // an integer or overflows an int, e.g. "99999999999", makes parseInt throw, so
                    // a toast is shown and nothing is stored.
                    dialog.setContent("" + preference.getSharedPreferences().getInt("single_move_char_count", 10));
                    dialog.setContentInputType(InputType.TYPE_CLASS_NUMBER);
                    dialog.setOnClickDialogListener(new EditTextDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(View view, String text) {
                            try {
                                preference.getEditor().putInt("single_move_char_count", Integer.parseInt(text)).apply();
                            } catch (Exception e) {
                                ToastHelper.showToast(getApplicationContext(), "请输入整数");
                            }
                        }
                    });
                    dialog.show();
                    break;
                case "double_move_char_count":
                    dialog = new EditTextDialog(this);
                    dialog.setTitle("设置倍数");
                    dialog.setHint("请输入不小于1的字数");
                    // Same flow as the single count, with a default of 2 under its own key.
                    dialog.setContent("" + preference.getSharedPreferences().getInt("double_move_char_count", 2));
                    dialog.setContentInputType(InputType.TYPE_CLASS_NUMBER);
                    dialog.setOnClickDialogListener(new EditTextDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(View view, String text) {
                            try {
                                preference.getEditor().putInt("double_move_char_count", Integer.parseInt(text)).apply();
                            } catch (Exception e) {
                                ToastHelper.showToast(getApplicationContext(), "请输入整数");
                            }
                        }
                    });
                    dialog.show();
                    break;
                case "single_move_symbol":
                case "double_move_symbol": {
                    finishOnStop = false;
                    Intent i = new Intent(this, SymbolSelectActivity.class);
                    // The boolean extra "type" is true for the single-move symbol and false for
                    // the double-move one, so one activity serves both keys.
                    i.putExtra("type", key.equals("single_move_symbol"));
                    startActivity(i);
                    break;
                }
                case "up_down_move_way": {
                    // The dialog preselects the stored way, default 1; the chosen index is stored
                    // directly and passed to updateMoveWayPrefs, so item 0 shows the symbol pair
                    // and item 1 the count pair.
                    int moveWay = preference.getSharedPreferences().getInt("up_down_move_way", 1);
                    DialogUtil.showSingleChoiceDialog(this, "方式选择", new String[]{"指定符号", "字数"}, moveWay, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences sp = preference.getSharedPreferences();
                            sp.edit().putInt("up_down_move_way", which).apply();
                            updateMoveWayPrefs(screen, which);
                        }
                    }).show();
                    break;
                }
            }
        }
        // Set on every click, whatever the key, before the controller handles it.
        ImeGlobals.isKeySoundOn = true;
        clickHandler.handlePreferenceClick(screen, preference);
        return super.onPreferenceTreeClick(screen, preference);
    }

    protected final void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);

        // The delete entry is enabled when init is done or the grammar is updatable; in the
        // updatable case its title and tip switch and the summary gets the core's grammar version
        // appended.
        Preference delBiWord = this.findPreference("DEL_BIWORDS");
        if (delBiWord != null) {
            delBiWord.setEnabled(ImeGlobals.isInitDone
                    || ImeGlobals.isGramUpdatable);
            delBiWord.setTitle(ImeGlobals.isGramUpdatable ? R.string.delthuggrammer
                    : R.string.delhotwords);
            String sum = getString(ImeGlobals.isGramUpdatable ? R.string.delthuggrammertip
                    : R.string.cleanhotwords);
            delBiWord.setSummary(ImeGlobals.isGramUpdatable ? sum
                    + ImeGlobals.core.PlGetGramVersion() : sum);
        }

    }

    protected final void onStart()
    {
        super.onStart();

        // Each start resets the sub-screen flag, so only a value set after this start can keep the
        // activity alive in onStop.
        returningFromSubScreen = false;
    }

    /**
     * There are three outcomes: a pending sub-activity skips finishing once, a return from a
     * sub-screen without the menu logo skips once, and every other stop finishes the activity.
     */
    protected void onStop() {
        super.onStop();

        if (!finishOnStop) {
            finishOnStop = true;
            return;
        } else if (returningFromSubScreen && !showMenuLogo) {
            returningFromSubScreen = false;
            return;
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on each focus gain, so values changed in a sub-screen show up when the user comes
        // back.
        if (hasFocus) {
            Preference pref = findPreference("cloud_clip_show_count");
            if (pref != null) {
                SharedPreferences prefs = getSharedPreferences(getPackageName()+ "_preferences",0);

                // The count defaults to "10", and "-1" is shown as the unlimited label instead of
                // a number.
                String count = (String)SPUtils.get(prefs, "cloud_clip_show_count", "10");
                if (count.equals("-1"))
                    count = "不限";
                pref.setTitle(getString(R.string.cloud_clip_show_count, count));
            }
            updateSummaryFromArray("sound_solution", "0", R.array.sound_solution, R.array.sound_solution_temp, R.string.sound_solution);
        }
    }
}
