package com.wellelor.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.wellelor.clip.beans.ClipRecordInterface;
import com.wellelor.clip.local.ClipDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipActivityTest {

    private final ClipDatabase store = new ClipDatabase(RuntimeEnvironment.getApplication());

    private Activity open(int type) {
        store.saveClip("older");
        store.saveClip("newer");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipActivity.class);
        intent.putExtra("type", type);
        Activity activity = Robolectric.buildActivity(ClipActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.frame_layout).getView();
    }

    private static void tapRow(ListView list, int position) {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private List<String> texts(int category) {
        List<String> texts = new ArrayList<String>();
        for (ClipRecordInterface record : store.getClips(category, "")) {
            texts.add(record.getText());
        }
        return texts;
    }

    @Test
    public void openedFromTheKeyboardATappedRecordGoesToTheClipboardAndTheScreenCloses() {
        Activity activity = open(1);
        ListView list = list(activity);
        assertEquals(2, list.getCount());

        tapRow(list, 1);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("older", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkedRecordsArePinnedByMoveAndDeletedByDelete() {
        Activity activity = open(0);
        View move = activity.findViewById(R.id.move_button);
        View delete = activity.findViewById(R.id.delete_button);
        assertFalse(move.isEnabled());

        tapRow(list(activity), 0);
        assertTrue(move.isEnabled());
        move.performClick();
        assertEquals(List.of("older"), texts(ClipDatabase.CATEGORY_HISTORY));
        assertEquals(List.of("newer"), texts(ClipDatabase.CATEGORY_PINNED));
        assertFalse(activity.isFinishing());
        assertFalse(move.isEnabled());

        com.wellelor.clip.widget.SwitchButton tabs = activity.findViewById(R.id.switchButton);
        tabs.onWindowFocusChanged(true);
        assertTrue(tabs.getChildAt(0).getLayoutParams().width < tabs.getWidth());
        tabs.setCheckedPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.copy_button).getVisibility());
        tabs.setCheckedPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        tapRow(list(activity), 0);
        delete.performClick();
        assertEquals(List.of(), texts(ClipDatabase.CATEGORY_HISTORY));
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void aSearchShowsOnlyMatchingRecordsAfterTypingPauses() {
        Activity activity = open(0);
        android.widget.EditText search = activity.findViewById(R.id.search_edit);
        search.setText("old");
        assertEquals(2, list(activity).getCount());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(1, list(activity).getCount());
        assertFalse(activity.findViewById(R.id.clear_button).isEnabled());
    }
}
