/*
 * Builds and drives the preference screens of the input method's settings activities. The
 * constructor loads one XML layout chosen by a numeric screen type and enables or disables entries
 * according to global IME state. Clicks arrive in handlePreferenceClick, which maps the preference
 * key to its position in prefKeys and then starts an activity, opens a dialog or sets a global
 * flag. Changes to the auto-update settings arrive through onPreferenceChange, registered only on
 * the update screen. Several branches cast the context to a specific host activity, so the host
 * must match the screen type.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.R;
import solvavo.CloudBackupTask;

import com.baidu.input.ImeCellManActivity;
import com.baidu.input.ImeInputChooserActivity;
import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeMyPhraseActivity;
import com.baidu.input.ImeSpEditActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.ImeThemeActivity;
import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.ImeUserExperienceActivity;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import java.io.File;

public final class SettingsPreferenceController
  implements Preference.OnPreferenceChangeListener
{
  /**
   * Key table whose positions are the case labels used in initPreferences and
   * handlePreferenceClick, so entries can only be appended without renumbering both switches.
   * Position 40 holds the empty string, which findKeyIndex rejects before searching, so that
   * position never matches.
   */
  private static final String[] prefKeys = { "BDPHONE", "CANDSIZE", "CANDWORDSIZE", "CELLMAN", "CIKULISTPREF", "CLOUDOPTIMIZATION", "COMMD", "DEL_BIWORDS", "HASHARD", "HELP", "HWbrush", "HWspeed", "IMEUPDATE", "KEYWAV", "LANDINPUT", "PHONEDN", "PORTINPUT", "SKTHEME", "SOFTH", "USEREXP", "VIBRATE", "WORDUPDATE", "about", "advanced_setting", "ci_edit", "ciku", "general_setting", "voice_setting", "hard_keyboard", "help", "impt1", "impt2", "impt3", "impt4", "impt5", "impt_contact", "baoyi_cloud", "noti", "phrase", "shuangpin", "", "spedit2", "spedit6", "update", "virtual", "zishiying", "expt2", "expt3", "expt4", "expt5", "reset1", "reset2", "reset3", "reset4", "default_setting", "HKChooser", "CIKUBACKUPRECOVER", "CIKUSYN", "CIKULISTCLEAN", "FEEDBACK", "APP_RECOMMAND", "TRACEOPT1", "TRACEOPT2", "SERVICE_AGREEMENT" };
  private PreferenceActivity prefActivity;
  /**
   * Picks the layout in initPreferences; any nonzero value also enables the CIKULIST check at the
   * end of handlePreferenceClick.
   */
  private byte screenType;
  /**
   * The same object as prefActivity, kept as a Context for building intents, dialogs and resource
   * lookups.
   */
  private Context mContext;

  public SettingsPreferenceController(PreferenceActivity activity, byte screenType)
  {
    this.prefActivity = activity;
    this.screenType = screenType;
    this.mContext = activity;
    // Runs immediately, so the activity must already accept addPreferencesFromResource when the
    // controller is built.
    initPreferences();
  }

  private final void addPreferencesFromResource(int resId)
  {
    this.prefActivity.addPreferencesFromResource(resId);
  }

  /**
   * Returns the position of key in prefKeys, or -1 for null, empty or unknown keys; a byte is
   * enough because the table has 64 entries.
   */
  private byte findKeyIndex(String key)
  {
    if (key != null)
    {
      if (key.equals(""))
        return -1;
      // every key containing "CIKULISTPREF" maps to the same entry
      if (key.contains(prefKeys[4]))
        return 4;
      // The length comparison is a quick filter before the full equals; for example "HELP" and
      // "help" both pass it, and only equals tells them apart.
      byte count = (byte)prefKeys.length;
      byte length = (byte)key.length();
      for (byte i = 0; i < count; i++)
      {
        if ((prefKeys[i] != null) && (length == prefKeys[i].length()) && (prefKeys[i].equals(key)))
          return i;
      }
    }
    return -1;
  }

  private final Preference findPreference(String key)
  {
    return this.prefActivity.findPreference(key);
  }

  /**
   * Looks the key up anywhere in the hierarchy but removes it from the root screen, which only
   * succeeds when the preference is a direct child of that screen.
   */
  private final void removePreference2(String key)
  {
    PreferenceScreen screen = this.prefActivity.getPreferenceScreen();
    Preference preference = this.prefActivity.findPreference(key);
    screen.removePreference(preference);
  }

  private final void initPreferences()
  {
    // The seek_labels array must hold at least ten entries, because the seek bars below read up to
    // index 9.
    String[] labels = this.mContext.getResources().getStringArray(R.array.seek_labels);
    int layoutId;
    switch (this.screenType)
    {
    // Main screen: its hard keyboard entry is position 28, "hard_keyboard".
    case 0:
      addPreferencesFromResource(R.xml.pref_main);
      // no hardware keyboard: hide the hard keyboard entry
      if (this.mContext.getResources().getConfiguration().keyboard == 1)
        removePreference2(prefKeys[28]);
      return;
    // Cases that only load a layout break out of the switch to the shared
    // addPreferencesFromResource call at the end; the others load their own layout and return.
    case 1:
      layoutId = R.xml.pref_general;
      break;
    case 2:
      addPreferencesFromResource(R.xml.pref_virtual);
      // Each seek bar is configured only if the layout contains it; labels are passed in pairs,
      // the lowest and highest ends of the range.
      SeekBarPref heightPref = (SeekBarPref)findPreference(prefKeys[18]);
      if (heightPref != null)
      {
        heightPref.setParam(0, 1, 5);
        heightPref.setLabel(labels[0], labels[1]);
      }
      SeekBarPref keySoundPref = (SeekBarPref)findPreference(prefKeys[13]);
      if (keySoundPref != null)
      {
        keySoundPref.setParam(0, 1, 9);
        keySoundPref.setLabel(labels[6], labels[7]);
      }
      SeekBarPref vibratePref = (SeekBarPref)findPreference(prefKeys[20]);
      if (vibratePref != null)
      {
        vibratePref.setParam(0, 1, 9);
        vibratePref.setLabel(labels[6], labels[7]);
      }
      // The candidate word size entry is usable only when feature byte 28 is set, a row height is
      // known and the IME service is running; all three are required.
      if ((ImeGlobals.featureFlags.readByte(28) != 0) && (ImeGlobals.rowHeight > 0) && (ImeGlobals.imeService != null))
        findPreference(prefKeys[2]).setEnabled(true);
      else
        findPreference(prefKeys[2]).setEnabled(false);
      // Before global initialisation finishes, the theme entry is disabled so it cannot be opened
      // too early.
      if (!ImeGlobals.isInitDone)
        findPreference(prefKeys[17]).setEnabled(false);
      return;
    case 3:
      addPreferencesFromResource(R.xml.pref_hard_keyboard);
      SeekBarPref candSizePref = (SeekBarPref)findPreference(prefKeys[1]);
      if (candSizePref != null)
      {
        candSizePref.setParam(20, 2, 4);
        candSizePref.setLabel(labels[8], labels[9]);
      }
      return;
    case 4:
      layoutId = R.xml.pref_voice;
      break;
    case 5:
      addPreferencesFromResource(R.xml.pref_ciku);
      if (!ImeGlobals.isInitDone)
      {
        // Backup/recover and DEL_BIWORDS depend on initialised dictionary data, so both stay
        // disabled until ImeGlobals.isInitDone is set.
        findPreference(prefKeys[56]).setEnabled(false);
        findPreference(prefKeys[7]).setEnabled(false);
      }
      return;
    case 6:
      addPreferencesFromResource(R.xml.pref_update);
      // These two keys are not in prefKeys; this controller listens to them so onPreferenceChange
      // can keep the two update settings consistent.
      Preference autoUpPref = this.prefActivity.findPreference("AUTOUP");
      Preference upFreqPref = this.prefActivity.findPreference("UPFREQ");
      if (autoUpPref != null)
        autoUpPref.setOnPreferenceChangeListener(this);
      if (upFreqPref != null)
        upFreqPref.setOnPreferenceChangeListener(this);
      return;
    case 7:
      addPreferencesFromResource(R.xml.pref_advanced);
      if (!ImeGlobals.isInitDone)
      {
        // Positions 46 to 48 are expt2, expt3 and expt4; expt5 at 49 is handled on the phrase
        // screen instead.
        for (int n = 46; n <= 48; n++)
        {
          Preference pref = findPreference(prefKeys[n]);
          if (pref != null)
            pref.setEnabled(false);
        }
      }
      return;
    case 9:
      layoutId = R.xml.pref_help;
      break;
    case 11:
      addPreferencesFromResource(R.xml.pref_phrase);
      if (!ImeGlobals.isInitDone)
      {
        Preference pref = findPreference(prefKeys[49]);
        if (pref != null)
          pref.setEnabled(false);
      }
      return;
    case 12:
      addPreferencesFromResource(R.xml.pref_default);
      if (!ImeGlobals.isInitDone)
      {
        // Disables PHONEDN, impt1 and BDPHONE until initialisation finishes.
        findPreference(prefKeys[15]).setEnabled(false);
        findPreference(prefKeys[30]).setEnabled(false);
        findPreference(prefKeys[0]).setEnabled(false);
      }
      return;
    case 13:
      layoutId = R.xml.pref_ciku_syn;
      break;
    default:
      // Screen types with no case here (8, 10 and 14 upward) close the activity, not leaving an
      // empty screen open.
      if (this.prefActivity != null)
        this.prefActivity.finish();
      return;
    }
    addPreferencesFromResource(layoutId);
  }

  /**
   * Valid only when the host is an ImeSubConfigActivity; from any other host the cast throws
   * ClassCastException.
   */
  private final void markSubConfigChanged()
  {
    ((ImeSubConfigActivity)this.mContext).returningFromSubScreen = true;
  }

  public void handlePreferenceClick(PreferenceScreen screen, Preference preference)
  {
    String key = preference.getKey();
    if (key != null)
    {
      // Cloud backup has no entry in prefKeys, so it is checked by name and handled before the key
      // lookup.
      if (key.equals("input_cloud_backup"))
      {
        new CloudBackupTask(this.mContext).start();
        return;
      }
      byte keyIndex = findKeyIndex(key);
      // A nonnegative settingType routes the intent to ImeSubConfigActivity with that value as
      // "settype" after the switch; -1 keeps whatever class the case set.
      int settingType = -1;
      Intent intent = new Intent();
      // Each case either fills in the intent, sets settingType, or does its work directly and sets
      // intent to null so nothing is launched.
      switch (keyIndex)
      {
      case 0:
        intent.putExtra("type", (byte)10);
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        break;
      case 2:
        MenuDialogLayout menuLayout = new MenuDialogLayout(this.mContext);
        menuLayout.init((byte)13);
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(this.mContext);
        menuBuilder.setView(menuLayout);
        menuBuilder.setTitle(R.string.menu_cand_word_size);
        menuBuilder.setPositiveButton(R.string.btn_confirm_ok, menuLayout);
        // The dialog is stored globally, replacing any earlier one held there; MenuDialogLayout is
        // also the confirm button's listener.
        ImeGlobals.alertDialog = menuBuilder.create();
        ImeGlobals.alertDialog.show();
        intent = null;
        break;
      case 3:
        intent.setClass(this.mContext, ImeCellManActivity.class);
        intent.putExtra("key", 48424);
        intent.putExtra("index", (byte)2);
        markSubConfigChanged();
        break;
      case 4:
        markSubConfigChanged();
        // Drops the 12-character "CIKULISTPREF" prefix, so a key such as "CIKULISTPREF3" opens
        // screen 5 with "3".
        String listKey = key.substring(12);
        ActivityIntents.openScreen(this.mContext, (byte)5, listKey);
        intent = null;
        break;
      case 5:
        intent.putExtra("type", (byte)3);
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        break;
      case 6:
        intent.setAction("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", ResourceStrings2.infoTexts[18]);
        // Wraps the share intent in a chooser, so the system asks which app receives the text.
        intent = Intent.createChooser(intent, this.mContext.getString(R.string.share_chooser_title));
        break;
      case 7:
      case 17:
      case 24:
        intent.putExtra("key", 48424);
        if (keyIndex == 24)
        {
          intent.setClass(this.mContext, ImeMyPhraseActivity.class);
        }
        else if (keyIndex == 17)
        {
          intent.setClass(this.mContext, ImeThemeActivity.class);
        }
        else if (keyIndex == 7)
        {
          boolean gramUpdatable = ImeGlobals.isGramUpdatable;
          // The intent built above is replaced here, so the "key" extra added for this group does
          // not reach the update activity for position 7.
          intent = ActivityIntents.createUpdateIntent(this.mContext, 1, -1, false);
        }
        break;
      case 8:
        // Sets only the lowest bit of sortMode, leaving the other bits as they were.
        ImeGlobals.sortMode |= 1;
        intent = null;
        break;
      case 9:
      case 60:
        markSubConfigChanged();
        intent = null;
        break;
      case 12:
        intent.putExtra("type", (byte)7);
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        break;
      case 14:
      case 16:
        CharSequence title = preference.getTitle();
        intent.setClass(this.mContext, ImeInputChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("isLand", keyIndex == 14);
        break;
      case 15:
        intent.putExtra("type", (byte)9);
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        break;
      case 19:
        // 1073741824 is Intent.FLAG_ACTIVITY_NO_HISTORY, so the opened activity is not kept in the
        // back stack once the user leaves it.
        intent.addFlags(1073741824);
        intent.setClass(this.mContext, ImeUserExperienceActivity.class);
        intent.putExtra("key", (byte)1);
        break;
      case 21:
        intent.setClass(this.mContext, ImeCellManActivity.class);
        intent.putExtra("fromsetting", true);
        intent.putExtra("key", 48424);
        intent.putExtra("index", (byte)1);
        break;
      case 22:
        intent.setClass(this.mContext, ImeUserExperienceActivity.class);
        intent.putExtra("key", (byte)2);
        break;
      case 23:
        settingType = 7;
        break;
      case 25:
        settingType = 5;
        break;
      case 26:
        settingType = 1;
        break;
      case 27:
        settingType = 4;
        break;
      case 28:
        settingType = 3;
        break;
      case 29:
        settingType = 9;
        break;
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        intent.putExtra("type", (byte)8);
        intent.putExtra("name", preference.getTitle());
        // resource types start at 1 for the first import entry
        intent.putExtra("restype", (byte)(keyIndex - 30 + 1));
        break;
      case 35:
        markSubConfigChanged();
        ActivityIntents.openScreen(this.mContext, (byte)15, null);
        intent = null;
        break;
      case 37:
        ((ImeMainConfigActivity)this.prefActivity).suppressFinishOnStop = true;
        intent = null;
        break;
      case 38:
        settingType = 11;
        break;
      case 39:
        ImeGlobals.isSyncing = true;
        intent = null;
        break;
      case 41:
        intent.setClass(this.mContext, ImeSpEditActivity.class);
        intent.putExtra("key", (byte)2);
        markSubConfigChanged();
        break;
      case 42:
        // The editor opens only if this file exists under libDir; otherwise an information dialog
        // is shown and nothing is launched.
        File file = new File(ImeGlobals.libDir + ResourceStrings2.pathTable[3]);
        if (!file.exists())
        {
          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mContext);
          alertBuilder.setTitle(ImeGlobals.skinPath);
          alertBuilder.setMessage(ResourceStrings2.infoTexts[5]);
          alertBuilder.setNeutralButton(R.string.btn_confirm_ok, null);
          ImeGlobals.alertDialog = alertBuilder.create();
          ImeGlobals.alertDialog.show();
          intent = null;
          break;
        }
        intent.setClass(this.mContext, ImeSpEditActivity.class);
        intent.putExtra("key", (byte)6);
        break;
      case 43:
        settingType = 6;
        break;
      case 44:
        settingType = 2;
        break;
      case 45:
        final CheckBoxPreference checkBox = (CheckBoxPreference)preference;
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this.mContext);
        confirmBuilder.setTitle(ImeGlobals.skinPath);
        DialogInterface.OnClickListener listener;
        // the box is toggled at once and restored when the user confirms
        if (checkBox.isChecked())
        {
          checkBox.setChecked(false);
          // Choosing No or dismissing leaves the toggled state and does not change
          // ImeSettings.ziShiYing; choosing Yes stores 1 on this branch and 3 on the other.
          confirmBuilder.setMessage(R.string.zishiying_off_msg);
          listener = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              checkBox.setChecked(true);
              ImeSettings.ziShiYing = 1;
            }
          };
        }
        else
        {
          checkBox.setChecked(true);
          confirmBuilder.setMessage(R.string.zishiying_on_msg);
          listener = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              checkBox.setChecked(false);
              ImeSettings.ziShiYing = 3;
            }
          };
        }
        confirmBuilder.setPositiveButton(R.string.btn_yes_ok, listener);
        confirmBuilder.setNegativeButton(R.string.btn_no_cancel, null);
        ImeGlobals.alertDialog = confirmBuilder.create();
        ImeGlobals.alertDialog.show();
        intent = null;
        break;
      case 46:
      case 47:
      case 48:
      case 49:
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        intent.putExtra("type", (byte)11);
        intent.putExtra("name", preference.getTitle());
        // Positions 46 to 49 map to restype 2 to 5, matching the digit in expt2 to expt5; for
        // example expt4 at 48 gives 48 - 46 + 2 = 4.
        intent.putExtra("restype", (byte)(keyIndex - 46 + 2));
        break;
      case 50:
      case 51:
      case 52:
      case 53:
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        intent.putExtra("type", (byte)12);
        intent.putExtra("name", preference.getTitle());
        // Positions 50 to 53 map to restype 1 to 4, matching reset1 to reset4; for example reset3
        // at 52 gives 3.
        intent.putExtra("restype", (byte)(keyIndex - 50 + 1));
        break;
      case 54:
        intent.putExtra("type", (byte)13);
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        break;
      case 55:
        ActivityIntents.openScreen(this.mContext, (byte)41, null);
        intent = null;
        break;
      case 56:
        settingType = 12;
        break;
      case 57:
        settingType = 13;
        break;
      case 58:
        intent.putExtra("type", (byte)14);
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        break;
      case 59:
        intent.setClass(this.mContext, ImeUpdateActivity.class);
        intent.putExtra("type", (byte)15);
        break;
      case 63:
        intent.addFlags(1073741824);
        intent.setClass(this.mContext, ImeUserExperienceActivity.class);
        intent.putExtra("key", (byte)10);
        break;
      // TRACEOPT1, TRACEOPT2 and any unknown key do nothing here.
      default:
        intent = null;
        break;
      }
      if (intent != null)
      {
        if (settingType >= 0)
        {
          // The activity class chosen here overrides any class the case set; the preference title,
          // when present, becomes the new screen's title.
          intent.setClass(this.mContext, ImeSubConfigActivity.class);
          intent.putExtra("settype", (byte)settingType);
          String title = (String)preference.getTitle();
          if (title != null)
            intent.putExtra("title", title);
        }
        // From a sub-config screen the launch goes through startSubConfigActivity so the menu logo
        // setting is passed on; from the main screen the flag is set first so starting the child
        // does not finish the main screen.
        if ((this.mContext instanceof ImeSubConfigActivity))
        {
          startSubConfigActivity(intent);
          return;
        }
        if ((this.mContext instanceof ImeMainConfigActivity))
          ((ImeMainConfigActivity)this.mContext).suppressFinishOnStop = true;
        this.mContext.startActivity(intent);
      }
    }
    // Runs even when the key was null or unknown; on any non-main screen whose root key is
    // "CIKULIST", every click marks the sub-config as changed.
    if (this.screenType != 0)
    {
      String screenKey = screen.getKey();
      if ((screenKey != null) && (screenKey.equals("CIKULIST")))
        markSubConfigChanged();
    }
    ImeGlobals.isAutoCorrect = true;
  }

  /**
   * Requires an ImeSubConfigActivity host; it forwards that activity's showMenuLogo as "menulogo"
   * and marks it as returning from a sub-screen before launching.
   */
  protected void startSubConfigActivity(Intent intent)
  {
    intent.putExtra("menulogo", ((ImeSubConfigActivity)this.mContext).showMenuLogo);
    ((ImeSubConfigActivity)this.mContext).returningFromSubScreen = true;
    this.mContext.startActivity(intent);
    ImeGlobals.isAutoCorrect = true;
  }

  /**
   * Does nothing; the controller only keeps references to its host activity.
   */
  public void onDestroy()
  {
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    String key = preference.getKey();
    if (("AUTOUP".equals(key)) || ("UPFREQ".equals(key)))
    {
      // This is the default shared preferences file opened with mode 0. The listener runs before
      // the new value is stored, so the changed setting is read from newValue and the other one
      // is read from storage.
      SharedPreferences prefs = this.prefActivity.getSharedPreferences(this.prefActivity.getPackageName() + "_preferences", 0);
      boolean autoUpdate;
      boolean hasFrequency;
      if ("AUTOUP".equals(key))
      {
        // For AUTOUP the value comes from a check box, so newValue is a Boolean; UPFREQ defaults
        // to "7" when it has never been stored.
        autoUpdate = (Boolean)newValue;
        hasFrequency = !prefs.getString("UPFREQ", String.valueOf(7)).equals("0");
      }
      else
      {
        autoUpdate = prefs.getBoolean("AUTOUP", true);
        // Only a String equal to "0" counts as no frequency; AUTOUP defaults to true when it has
        // never been stored.
        hasFrequency = !newValue.equals("0");
      }
      // Both off saves the disabled state and both on saves the enabled one; in mixed cases
      // nothing is saved. For example, with AUTOUP stored false and UPFREQ changed to "0", updates
      // are saved as disabled.
      if ((!autoUpdate) && (!hasFrequency))
      {
        ImeGlobals.saveUpdatePrefs(this.prefActivity, false, 0, false, false, false);
        return true;
      }
      if ((autoUpdate) && (hasFrequency))
        ImeGlobals.saveUpdatePrefs(this.prefActivity, true, 0, false, false, false);
    }
    return true;
  }

  /**
   * Does nothing; the screens are built once in the constructor and are not refreshed here.
   */
  public void update()
  {
  }
}
