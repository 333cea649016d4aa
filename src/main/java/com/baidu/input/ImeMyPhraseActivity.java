/*
 * Manages the user's phrases with three views that share this activity: a group list, a phrase
 * editor for one group, and a delete list. inGroupMode and inDeleteMode record which view is
 * showing, and the init methods switch both the view and the flags. The back key walks from the
 * delete list to its parent view and from the editor to the group list. The options menu is
 * rebuilt per mode, with item ids that onOptionsItemSelected maps to view actions, and labels come
 * from the myci string list loaded in onCreate.
 */
package com.baidu.input;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.input.layout.myphrase.MyPhraseDeleterView;
import com.baidu.input.layout.myphrase.MyPhraseEditView;
import com.baidu.input.layout.myphrase.MyPhraseGroupView;
import com.baidu.input.pub.ActivityIntents;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.PhraseGPInfo;
import com.baidu.input.pub.PhraseInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public final class ImeMyPhraseActivity extends Activity {
    /**
     * Static label table read from myci; this class uses indexes 0, 1, 3, 4, 5, 7 and 8, and
     * onDestroy nulls it.
     */
    public static String[] menuLabels;
    private MyPhraseEditView editView;
    private MyPhraseDeleterView deleterView;
    private MyPhraseGroupView groupView;

    public ArrayList<PhraseGPInfo> groupList;
    public ArrayList<PhraseInfo> phraseList;
    /**
     * Delete mode takes precedence, then group mode, else the phrase editor is showing. Entering
     * delete mode leaves inGroupMode unchanged, so back knows which view to return to.
     */
    public boolean inDeleteMode;
    public boolean inGroupMode;

    /**
     * Set once back closes the screen, so later key presses are swallowed while finishing.
     */
    private boolean finishing;
    /**
     * From the menulogo extra; when true, closing by back also opens ActivityIntents screen 13.
     */
    private boolean showMenuLogo;


    /**
     * g goes to the delete view: -1 from the group list, or the editor's groupId. The title
     * follows the mode being left, since inGroupMode is not changed.
     */
    public final void initDeleteList(int g) {
        closeOptionsMenu();
        setTitle(inGroupMode ? menuLabels[7] : menuLabels[8]);
        inDeleteMode = true;
        deleterView.init(g);
        setContentView(deleterView);
    }

    public final void initGroupList() {
        closeOptionsMenu();
        if (menuLabels != null) {
            setTitle(menuLabels[7]);
        }
        inGroupMode = true;
        inDeleteMode = false;
        if (groupView != null) {
            groupView.init();
            setContentView(groupView);
        }
    }

    public final void initPhraseList(int g) {
        closeOptionsMenu();
        setTitle(menuLabels[8]);
        inGroupMode = false;
        inDeleteMode = false;
        editView.init(g);
        setContentView(editView);
    }

    protected final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A launch without key 48424 finishes at once and leaves the views null, which onDestroy
        // checks for.
        if (getIntent().getIntExtra("key", 0) != 48424) {
            finish();
            return;
        }

        showMenuLogo = getIntent().getBooleanExtra("menulogo", false);

        // The labels load before initGroupList reads label 7 for the title.
        menuLabels = FileHelper.readStringList(this, "myci");

        DeviceEnv.applyScreenConfig(getResources());
        com.baidu.input.ime.ImeSettings.loadPreferences(this, true);
        ImeGlobals.updateConfig(false, false);

        editView = new MyPhraseEditView(this);
        deleterView = new MyPhraseDeleterView(this);
        groupView = new MyPhraseGroupView(this);
        initGroupList();

        finishing = false;
    }

    protected final void onDestroy() {
        super.onDestroy();

        // Releases each view, drops the lists and the static labels, then calls PlFlush under the
        // ImeGlobals.core lock.
        ImeGlobals.isKeySoundOn = true;

        // The views are missing when onCreate finished early
        if (editView != null) {
            editView.clean();
        }
        editView = null;
        if (deleterView != null) {
            deleterView.clean();
        }
        deleterView = null;
        if (groupView != null) {
            groupView.clean();
        }
        groupView = null;

        groupList = null;
        phraseList = null;
        menuLabels = null;

        System.gc();
        synchronized (ImeGlobals.core) {
            ImeGlobals.core.PlFlush();
        }
    }

    /**
     * Key code 4 is KEYCODE_BACK. From delete mode it returns to the list underneath, from the
     * group list it finishes, and from the phrase editor it goes back to the group list; other
     * keys get default handling.
     */
    public final boolean onKeyDown(int k, KeyEvent e) {
        if (finishing) {
            return true;
        }
        if (k == 4) {
            if (inDeleteMode) {
                inDeleteMode = false;
                setContentView((inGroupMode ? groupView : editView));
                return true;
            }
            if (inGroupMode) {
                finishing = true;
                if (showMenuLogo) {
                    ActivityIntents.openScreen(this, (byte) 13, null);
                }
                finish();
                return true;
            }
            initGroupList();
            return true;
        }
        return super.onKeyDown(k, e);
    }

    /**
     * Ids come from onPrepareOptionsMenu. 5 builds the delete dialog, 2 to 4 pass their own id to
     * selectChange, and 12 and 22 enter delete mode with -1 or the editor's groupId. 11 and 21
     * call buildEditDialog(true) on the group or editor view, and every selection returns true.
     */
    public final boolean onOptionsItemSelected(MenuItem m) {
        int i;
        switch (m.getItemId()) {
            case 5:
                deleterView.buildDelDialog();
                break;
            case 2:
            case 3:
            case 4:
                int v = m.getItemId();
                deleterView.selectChange(v);
                break;
            case 12:
                i = -1;
                initDeleteList(i);
                break;
            case 11:
                groupView.buildEditDialog(true);
                break;
            case 22:
                i = editView.groupId;
                initDeleteList(i);
                break;
            case 21:
                editView.buildEditDialog(true);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Rebuilt on each open so the items match the current mode. In delete mode, the delete item
     * shows label 1 followed by the count from countDelItem, for example label 1 then (3). item
     * ends on the last item added, which is 4, 12 or 22, and that item gets the agenda icon.
     */
    public final boolean onPrepareOptionsMenu(Menu m) {
        m.clear();

        MenuItem item = null;

        if (inDeleteMode) {
            item = m.add(0, 5, 0, new StringBuilder().append(menuLabels[1]).append("(").append(deleterView.countDelItem()).append(")").toString());
            item.setIcon(android.R.drawable.ic_menu_delete);
            m.add(0, 2, 0, menuLabels[3]).setIcon(android.R.drawable.ic_menu_agenda);
            m.add(0, 3, 0, menuLabels[5]).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            item = m.add(0, 4, 0, menuLabels[4]);
        } else if (inGroupMode) {
            m.add(0, 11, 0, menuLabels[0]).setIcon(android.R.drawable.ic_menu_add);
            item = m.add(0, 12, 0, menuLabels[1]);
        } else {
            m.add(0, 21, 0, menuLabels[0]).setIcon(android.R.drawable.ic_menu_add);
            item = m.add(0, 22, 0, menuLabels[1]);
        }
        item.setIcon(android.R.drawable.ic_menu_agenda);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Leaving the screen always finishes it.
     */
    protected void onStop() {
        super.onStop();
        finish();
    }
}
