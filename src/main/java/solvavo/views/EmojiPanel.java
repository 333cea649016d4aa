/*
 * Builds an input-method emoji grid from a raw resource table and reports taps through a listener.
 * The constructor loads one of two tables into parallel lists, choosing by the service's isWeChat
 * and isQQ flags. getView later inflates the panel, wires the grid and buttons to this object, and
 * calls initView. Each cell shows the icon at the same index as its table row and carries that
 * row's description. Tapping a cell hands the row's text to onEmojiPicked. A stored preference
 * decides whether a hint layout is shown in place of the grid until the user confirms it.
 */
package solvavo.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.AppState;
import com.baidu.input.ImeService;
import com.baidu.input.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class EmojiPanel implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Text handed to the listener when a cell is tapped; index i pairs with emojiDescriptions[i]
     * and emojiIconIds[i].
     */
    private ArrayList<String> collections;
    /**
     * Accessibility descriptions from the table's second column, kept the same length as
     * collections because both loaders add to the two lists together.
     */
    private ArrayList<String> emojiDescriptions;
    private Button hintButton;
    private GridView gridView;
    private LinearLayout hintLayout;
    private Button sendButton;
    private Button closeButton;
    private Button tipButton;

    /**
     * Icon drawables in grid order; the adapter indexes this by cell position, so the table's row
     * order decides which text each icon sends.
     */
    public int[] emojiIconIds = {
            R.drawable.emoji_00, R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03,
            R.drawable.emoji_04, R.drawable.emoji_05, R.drawable.emoji_06, R.drawable.emoji_07,
            R.drawable.emoji_08, R.drawable.emoji_09, R.drawable.emoji_0a, R.drawable.emoji_0b,
            R.drawable.emoji_0c, R.drawable.emoji_0d, R.drawable.emoji_0e, R.drawable.emoji_0f,
            R.drawable.emoji_10, R.drawable.emoji_11, R.drawable.emoji_12, R.drawable.emoji_13,
            R.drawable.emoji_14, R.drawable.emoji_15, R.drawable.emoji_16, R.drawable.emoji_17,
            R.drawable.emoji_18, R.drawable.emoji_19, R.drawable.emoji_1a, R.drawable.emoji_1b,
            R.drawable.emoji_1c, R.drawable.emoji_1d, R.drawable.emoji_1e, R.drawable.emoji_1f,
            R.drawable.emoji_20, R.drawable.emoji_21, R.drawable.emoji_22, R.drawable.emoji_23,
            R.drawable.emoji_24, R.drawable.emoji_25, R.drawable.emoji_26, R.drawable.emoji_27,
            R.drawable.emoji_28, R.drawable.emoji_29, R.drawable.emoji_2a, R.drawable.emoji_2b,
            R.drawable.emoji_2c, R.drawable.emoji_2d, R.drawable.emoji_2e, R.drawable.emoji_2f,
            R.drawable.emoji_30, R.drawable.emoji_31, R.drawable.emoji_32, R.drawable.emoji_33,
            R.drawable.emoji_34, R.drawable.emoji_35, R.drawable.emoji_36, R.drawable.emoji_37,
            R.drawable.emoji_38, R.drawable.emoji_39, R.drawable.emoji_3a, R.drawable.emoji_3b,
            R.drawable.emoji_3c, R.drawable.emoji_3d, R.drawable.emoji_3e, R.drawable.emoji_3f,
            R.drawable.emoji_40, R.drawable.emoji_41, R.drawable.emoji_42, R.drawable.emoji_43,
            R.drawable.emoji_44, R.drawable.emoji_45, R.drawable.emoji_46, R.drawable.emoji_47,
            R.drawable.emoji_48, R.drawable.emoji_49, R.drawable.emoji_4a, R.drawable.emoji_4b,
            R.drawable.emoji_4c, R.drawable.emoji_4d, R.drawable.emoji_4e, R.drawable.emoji_4f,
            R.drawable.emoji_50, R.drawable.emoji_51, R.drawable.emoji_52, R.drawable.emoji_53,
            R.drawable.emoji_54, R.drawable.emoji_55, R.drawable.emoji_56, R.drawable.emoji_57,
            R.drawable.emoji_58, R.drawable.emoji_59, R.drawable.emoji_5a, R.drawable.emoji_5b,
            R.drawable.emoji_5c, R.drawable.emoji_5d, R.drawable.emoji_5e, R.drawable.emoji_5f,
            R.drawable.emoji_60, R.drawable.emoji_61, R.drawable.emoji_62, R.drawable.emoji_63 };
    /**
     * Supplies resources, preferences, the window service and the isWeChat flag.
     */
    private ImeService service;
    private EmojiPanelListener callback;
    /**
     * Assigned in initView; onClick writes to it, so getView must have run before the confirm
     * button can be handled.
     */
    private SharedPreferences preferences;
    private EmojiAdapter adapter;

    /**
     * Serves one square cell per loaded table row to the grid.
     */
    public class EmojiAdapter extends BaseAdapter {

        class ViewHolder {
            ImageView icon;
            LinearLayout container;
        }

        /**
         * Side length in pixels of every cell, fixed when the adapter is created.
         */
        private int cellSize;
        private LayoutInflater inflater;

        public EmojiAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
            // Needs gridView already assigned, which is why getView creates the adapter only after
            // finding the grid; a 1080 px wide screen with 8 columns gives 135 px cells.
            this.cellSize = EmojiPanel.this.getScreenWidth() / EmojiPanel.this.gridView.getNumColumns();
        }

        /**
         * Follows the loaded table, so with neither table loaded the grid is empty.
         */
        public int getCount() {
            return collections.size();
        }

        public Object getItem(int position) {
            return collections.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New views get their holder and square sizing once; recycled views reuse the holder
            // from their tag and only have the icon and description rebound below.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_emoji_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.ic_emoji);
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.layout_emoji_container);
                AbsListView.LayoutParams p = (AbsListView.LayoutParams) convertView.getLayoutParams();
                // Inflating without a parent usually leaves layout params unset, so fresh square
                // params are made in that case; otherwise the existing ones are resized.
                if (p == null) {
                    p = new AbsListView.LayoutParams(this.cellSize, this.cellSize);
                } else {
                    p.height = this.cellSize;
                    p.width = this.cellSize;
                }
                viewHolder.container.setLayoutParams(p);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Icon and description are looked up by the same position as the text, keeping the
            // three lists aligned.
            viewHolder.icon.setBackgroundResource(emojiIconIds[position]);
            String description = (String) emojiDescriptions.get(position);
            viewHolder.icon.setContentDescription(description);
            return convertView;
        }
    }

    /**
     * Reads a GBK-encoded table whose lines hold the text and its description separated by a tab,
     * replacing any earlier entries.
     */
    private void loadTabSeparatedTable() {
        // Any read error ends loading silently and keeps the rows added so far.
        try {
            emojiDescriptions.clear();
            collections.clear();
            InputStream is = this.service.getResources().openRawResource(R.raw.emoji_table);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(is, "gbk"));
            while (true) {
                String line = buffreader.readLine();
                if (line == null) {
                    break;
                }
                // A line with three tab-separated fields keeps only the first two; lines with
                // fewer than two fields are skipped.
                String[] entry = line.split("\t");
                if (entry.length > 1) {
                    collections.add(entry[0]);
                    emojiDescriptions.add(entry[1]);
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a GBK-encoded comma-separated table whose first field is a hexadecimal character code,
     * replacing any earlier entries.
     */
    private void loadHexTable() {
        // A malformed hex field throws NumberFormatException, which stops loading here and keeps
        // the rows already added.
        try {
            emojiDescriptions.clear();
            collections.clear();
            InputStream is = this.service.getResources().openRawResource(R.raw.qq_emoji_table);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(is, "gbk"));
            while (true) {
                String line = buffreader.readLine();
                if (line == null) {
                    break;
                }
                String[] entry = line.split(",");

                if (entry.length > 1) {
                    // Parses base 16 and keeps the low 16 bits as a char; the field 4e gives 78.
                    char code = (char) Integer.valueOf(entry[0], 16).intValue();
                    // Every text gets the same fixed one-character prefix ahead of the parsed
                    // character.
                    collections.add("\u0014" + code);
                    emojiDescriptions.add(entry[1]);
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    public void setCallback(EmojiPanelListener callback) {
        this.callback = callback;
    }

    /**
     * Inflates a fresh panel on each call and rebinds every field to it, so only the latest
     * returned view is wired to this object.
     */
    public View getView() {
        View view = LayoutInflater.from(service).inflate(R.layout.emoji_panel, null);
        this.gridView = (GridView) view.findViewById(R.id.gridview);
        this.gridView.setOnItemClickListener(this);
        // The adapter constructor reads gridView's column count, so this must follow the grid
        // lookup.
        this.adapter = new EmojiAdapter(this.service);
        this.gridView.setAdapter(this.adapter);
        this.sendButton = (Button) view.findViewById(R.id.send_button);
        this.sendButton.setOnClickListener(this);
        this.hintButton = (Button) view.findViewById(R.id.btn_confirm);
        this.hintButton.setOnClickListener(this);
        this.hintLayout = (LinearLayout) view.findViewById(R.id.hint_ll);
        this.tipButton = (Button) view.findViewById(R.id.longclick_btn);
        this.tipButton.setOnClickListener(this);
        this.closeButton = (Button) view.findViewById(R.id.close_button);
        this.closeButton.setOnClickListener(this);
        // Runs last because it sets visibility on the views found above.
        initView();
        return view;
    }

    public EmojiPanel(ImeService imeservice) {
        this.collections = new ArrayList<String>();
        this.emojiDescriptions = new ArrayList<String>();
        this.service = imeservice;
        // Tables load here, before any view exists, so the adapter sees the full lists when
        // getView creates it.
        init();
    }

    /**
     * isWeChat selects the tab-separated table; otherwise isQQ, read from AppState.imeService,
     * selects the hex table; with neither set the lists stay empty.
     */
    public void init() {
        WindowManager wm = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        if (this.service.isWeChat) {
            loadTabSeparatedTable();
        } else if (AppState.imeService.isQQ ) {
            loadHexTable();
        }
    }

    public void initView() {
        // The package name plus _preferences in private mode is the file name used by default
        // shared preferences.
        this.preferences = this.service.getSharedPreferences(this.service.getPackageName() + "_preferences", 0);
        // While the flag is true, its default, the hint gets 0 (VISIBLE) and the grid and buttons
        // get 8 (GONE); once it is false the two groups swap.
        boolean z = this.preferences.getBoolean("show_emoji_dialog_1", true);
        byte b = z ? (byte) 0 : (byte) 8;
        this.hintLayout.setVisibility(b);
        b = z ? (byte) 8 : (byte) 0;
        this.gridView.setVisibility(b);
        this.sendButton.setVisibility(b);
        this.closeButton.setVisibility(b);
    }

    public int getScreenWidth() {
        WindowManager wm = (WindowManager) this.service.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_button:
                if (this.callback != null) {
                    this.callback.send();
                    return;
                }
                return;
            case R.id.btn_confirm:
                // Saving false hides the hint on later panels, then the case falls through to
                // reveal the grid now.
                this.preferences.edit().putBoolean("show_emoji_dialog_1", false).apply();
            case R.id.longclick_btn: // fallthrough from R.id.btn_confirm
                // Reached from the long-click tip button as well, which reveals the grid for this
                // panel only without changing the stored flag.
                this.hintLayout.setVisibility(8);
                this.gridView.setVisibility(0);
                this.sendButton.setVisibility(0);
                this.closeButton.setVisibility(0);
                return;
            case R.id.close_button:
                if (this.callback != null) {
                    this.callback.close();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Position indexes collections directly; nothing is sent when no callback is set.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.callback != null) {
            this.callback.onEmojiPicked((String) this.collections.get(position));
        }
    }

    /**
     * Implemented by the panel's owner: send and close come from the two buttons, onEmojiPicked
     * from a grid tap.
     */
    public interface EmojiPanelListener {
        void close();
        void onEmojiPicked(String str);
        void send();
    }

}
