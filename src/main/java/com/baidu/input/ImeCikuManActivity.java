/*
 * Lists the user words of one dictionary category and lets the user delete one at a time. The
 * "key" int extra gives the category: 0 finishes the activity, 20 selects the non-Chinese path and
 * any other value the Chinese path, which changes how words are checked and deleted. Work runs in
 * run(), which startWork posts to the main-thread Handler behind a modal progress dialog. In load
 * mode run() rebuilds words and wordIds from the engine core; otherwise it removes the row at
 * selectedIndex after onClick has deleted that word in the core. onListItemClick records the
 * selection and opens a yes/no dialog titled by whether the word is a system word.
 */
package com.baidu.input;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public final class ImeCikuManActivity extends ListActivity implements DialogInterface.OnClickListener, Runnable {
    /**
     * Cleared in onStart; onStop finishes the activity unless it was set, and if it was, clears it
     * so the exemption lasts for one stop only.
     */
    public boolean keepAlive;
    private AlertDialog actionDialog;
    public int category;
    private boolean chineseMode;
    private Handler handler;
    private boolean loadMode;
    private ProgressDialog progressDialog;
    /**
     * Core index of the selected word, taken from wordIds and passed to the core's delete and
     * system-word checks.
     */
    private int selectedId;
    private int selectedIndex;
    private String[] strings;
    /**
     * Parallel to wordIds: words[k] is the text and wordIds[k] its index in the core's result
     * list. Empty results are skipped, so k and the core index can differ; e.g. if core item 1 is
     * empty, words[1] holds core item 2.
     */
    private ArrayList<String> words;
    private ArrayList<Integer> wordIds;

    /**
     * The Handler was created on the main thread in onCreate, so run() executes there after the
     * dialog is up; loadMode tells run() which job to do.
     */
    private void startWork(boolean isLoad) {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle(this.strings[14]);
        this.progressDialog.setMessage(this.strings[13]);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.loadMode = isLoad;
        this.handler.post(this);
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button (-1) acts; negative, neutral and any other value just let the
        // dialog close.
        switch (which) {
            case -2:
            case -3:
            default:
                return;
            case -1:
                // Calls into the core lock the shared ImeGlobals.core object, the same lock run()
                // takes while reading words.
                synchronized (ImeGlobals.core) {
                    // Chinese words are deleted by index alone. Other words also pass their text:
                    // word.length() bytes of the encoded text followed by one zero byte, e.g.
                    // "abc" becomes four bytes ending in 0.
                    if (this.chineseMode) {
                        ImeGlobals.core.PlDeleteUsWord(null, this.selectedId, this.chineseMode);
                    } else {
                        String word = this.words.get(this.selectedIndex);
                        int len = word.length();
                        byte[] bWord = new byte[len + 1];
                        System.arraycopy(word.getBytes(), 0, bWord, 0, len);
                        ImeGlobals.core.PlDeleteUsWord(bWord, this.selectedId, this.chineseMode);
                    }
                }
                // run() then removes the same row from the adapter and wordIds, keeping both lists
                // aligned without reloading from the core.
                startWork(false);
                return;
        }
    }

    @Override // android.app.Activity
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        this.category = i.getIntExtra("key", 0);
        if (this.category == 0) {
            finish();
            return;
        }
        // Category 20 takes the non-Chinese path; every other non-zero category takes the Chinese
        // path.
        this.chineseMode = this.category != 20;
        DeviceEnv.initDirectories(this);
        DeviceEnv.applyScreenConfig(getResources());
        this.strings = FileHelper.readStringList(this, "cikur");
        this.handler = new Handler();
        startWork(true);
    }

    @Override // android.app.Activity
    protected final void onDestroy() {
        super.onDestroy();
        this.words = null;
        this.wordIds = null;
        if (this.actionDialog != null) {
            this.actionDialog.dismiss();
            this.actionDialog = null;
        }
        this.handler = null;
        this.strings = null;
        System.gc();
    }

    @Override // android.app.ListActivity
    protected final void onListItemClick(ListView l, View v, int position, long id) {
        this.selectedIndex = position;
        this.selectedId = this.wordIds.get(position).intValue();
        if (this.actionDialog == null) {
            // Built once and reused for later clicks; both buttons report to this activity's
            // onClick.
            this.actionDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.btn_yes_ok, this).setNegativeButton(R.string.btn_no_cancel, this).create();
        }
        // The check uses the core index for Chinese words and the word's bytes otherwise; the
        // result only sets the dialog title.
        boolean isSys = this.chineseMode ? ImeGlobals.core.PlIsCNSysword(this.selectedId) : ImeGlobals.core.PlIsENSysword(this.words.get(this.selectedIndex).getBytes());
        this.actionDialog.setTitle(isSys ? R.string.ciku_sys_word : R.string.ciku_user_word);
        this.actionDialog.show();
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override // android.app.Activity
    protected final void onStart() {
        super.onStart();
        this.keepAlive = false;
    }

    @Override // android.app.Activity
    protected final void onStop() {
        super.onStop();
        if (!this.keepAlive) {
            finish();
        } else {
            this.keepAlive = false;
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.loadMode) {
            this.words = new ArrayList<>();
            this.wordIds = new ArrayList<>();
            synchronized (ImeGlobals.core) {
                // The result of an empty search is used as the number of entries in this category;
                // each is then fetched by index into the reused CoreString, with 100 as the third
                // argument.
                int totalWords = ImeGlobals.core.PlFindUsWord("", this.category);
                if (totalWords > 0) {
                    CoreString cs = new CoreString();
                    for (int i = 0; i < totalWords; i++) {
                        ImeGlobals.core.PlGetStr(cs, i, 100);
                        if (cs.value != null && cs.value.length() > 0) {
                            this.words.add(cs.value);
                            this.wordIds.add(Integer.valueOf(i));
                        }
                    }
                }
            }
            // The adapter is backed by the words list itself, so the later adapter.remove also
            // removes the entry from words.
            setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, this.words));
        } else {
            ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
            adapter.remove(adapter.getItem(this.selectedIndex));
            this.wordIds.remove(this.selectedIndex);
        }
        // Closes the dialog opened by startWork in both modes.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }
}
