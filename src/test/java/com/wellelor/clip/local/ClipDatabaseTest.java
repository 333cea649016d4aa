package com.wellelor.clip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.baidu.input.ImeService;
import com.baidu.input.TestHost;
import com.wellelor.clip.beans.ClipRecordInterface;
import com.wellelor.clip.beans.LocalClipBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipDatabaseTest {

    private final ClipDatabase store = new ClipDatabase(RuntimeEnvironment.getApplication());

    private List<String> texts(int category, String filter) {
        List<String> texts = new ArrayList<String>();
        for (ClipRecordInterface record : store.getClips(category, filter)) {
            texts.add(record.getText());
        }
        return texts;
    }

    @Test
    public void aTextCopiedWhileTheKeyboardServiceRunsIsSavedToTheHistory() {
        TestHost.signApp();
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        ClipboardManager clipboard = (ClipboardManager) ime.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "复制的文字"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("复制的文字"), texts(ClipDatabase.CATEGORY_HISTORY, ""));
    }

    @Test
    public void savedClipsListNewestFirstAndMoveDeleteAndClearActOnTheirOwnRecords() {
        LocalClipBean first = store.saveClip("first");
        LocalClipBean second = store.saveClip("second");
        LocalClipBean third = store.saveClip("third");
        assertTrue(first.getId() > 0);
        assertEquals(List.of("third", "second", "first"), texts(ClipDatabase.CATEGORY_HISTORY, ""));

        store.moveClips(new long[] {second.getId()}, ClipDatabase.CATEGORY_PINNED);
        assertEquals(List.of("third", "first"), texts(ClipDatabase.CATEGORY_HISTORY, null));
        assertEquals(List.of("second"), texts(ClipDatabase.CATEGORY_PINNED, ""));

        store.deleteClips(new long[] {first.getId()});
        assertEquals(List.of("third"), texts(ClipDatabase.CATEGORY_HISTORY, ""));

        store.clearClips(ClipDatabase.CATEGORY_HISTORY);
        assertEquals(List.of(), texts(ClipDatabase.CATEGORY_HISTORY, ""));
        assertEquals(List.of("second"), texts(ClipDatabase.CATEGORY_PINNED, ""));
        store.shutdown();
    }

    @Test
    public void aFilterKeepsTheRecordsThatContainItsTextLiterally() {
        store.saveClip("打折50%");
        store.saveClip("打折500");
        store.saveClip("a_b");
        store.saveClip("axb");
        store.saveClip("Hello World");

        assertEquals(List.of("打折500", "打折50%"), texts(ClipDatabase.CATEGORY_HISTORY, "打折50"));
        assertEquals(List.of("打折50%"), texts(ClipDatabase.CATEGORY_HISTORY, "50%"));
        assertEquals(List.of("a_b"), texts(ClipDatabase.CATEGORY_HISTORY, "_"));
        assertEquals(List.of("Hello World"), texts(ClipDatabase.CATEGORY_HISTORY, "o W"));
        store.shutdown();
    }
}
