/*
 * Shows the notification list. load wraps the manager in a NotificationListAdapter, or null when
 * it is empty, and checkEmpty toggles between the list and the empty text. setMode switches
 * between normal mode 0 and selection mode 1, which shows the bottom bar with select-all and
 * delete buttons. The adapter reports selection counts through onSelectionChanged, which enables
 * delete and syncs the activity's check box, and any bar click ends selection in the activity.
 */
package com.baidu.input.noti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.input.ImeNotiCenterActivity;
import com.baidu.input.R;
import com.baidu.input.pub.ImeGlobals;

public final class NotiListLayout extends FrameLayout
implements View.OnClickListener, NotificationListAdapter.SelectionListener {
    /**
     * Starts at 0 (normal); 1 is selection mode.
     */
    private byte mode;
    /**
     * True only while onSelectionChanged updates the activity's check box.
     */
    private boolean syncingCheck;
    private NotificationListAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private LinearLayout bottomBar;
    private Button selectAllButton;
    private Button deleteButton;

    public NotiListLayout(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout lay = (RelativeLayout) inflater.inflate(
                R.layout.notilist2, null);
        listView = (ListView) lay.findViewById(R.id.notilist2);
        listView.setDividerHeight(0);
        emptyView = (TextView) lay.findViewById(R.id.notiempty);
        bottomBar = (LinearLayout) lay.findViewById(R.id.notibottombar);
        deleteButton = (Button) lay.findViewById(R.id.notiitemdelete);
        selectAllButton = (Button) lay.findViewById(R.id.notiitemselectall);
        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        addView(lay);
    }

    public void checkEmpty() {
        if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            // The background follows item-count parity, so 3 items use the odd colour.
            if ((adapter.getCount() % 2) == 0) {
                listView.setBackgroundResource(R.color.listview_even_background);
            } else {
                listView.setBackgroundResource(R.color.listview_odd_background);
            }
        }
    }

    public byte getMode() {
        return mode;
    }

    public void load(NotiManager manager) {
        // A null manager or zero count leaves no adapter, so the empty text shows.
        if (manager != null && manager.getCount() > 0) {
            adapter = new NotificationListAdapter(getContext(), manager);
        } else {
            adapter = null;
        }
        listView.setAdapter(adapter);

        checkEmpty();
    }

    @Override
    public void onClick(View v) {
        // Only delete acts here; the select-all click just falls through to ending selection in
        // the activity.
        if (v.getId() == R.id.notiitemdelete) {
            adapter.delete();
            checkEmpty();
        }
        ((ImeNotiCenterActivity) getContext()).setSelect(false);
    }

    @Override
    public void onSelectionChanged(int selected) {
        if (selected == 0) {
            deleteButton.setEnabled(false);
            ((ImeNotiCenterActivity) getContext()).setCheckOn(false);
        } else {
            deleteButton.setEnabled(true);
            // Unchecking the box calls selectAll(false), which must not clear the selection here.
            syncingCheck = true;
            ((ImeNotiCenterActivity) getContext()).setCheckOn(
                    selected == ImeGlobals.notiManager.getCount());
            syncingCheck = false;
        }
    }

    public void selectAll(boolean select) {
        // Ignored outside selection mode or while the check box is being synced.
        if (mode != 1 || syncingCheck) {
            return;
        }
        if (adapter == null) {
            return;
        }
        adapter.selectAll(select);
    }

    /**
     * Without an adapter or for the current mode nothing changes. Other values are stored in mode
     * but return before relayout.
     */
    public void setMode(byte select) {
        if (adapter == null) {
            return;
        }
        if (select == mode) {
            return;
        }
        mode = select;
        switch (select) {
        case 0:
            adapter.setSelectionMode(false, null);
            bottomBar.setVisibility(View.GONE);
            break;
        case 1:
            adapter.setSelectionMode(true, this);
            bottomBar.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(false);
            break;
        default:
            return;
        }
        requestLayout();
    }
}
