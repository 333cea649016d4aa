package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.TestHost;
import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job D: contacts go into the engine through the import dialog (ImeUpdateActivity type 2, as the
 * dictionary optimizer tab starts it): names with their numbers, mails, addresses and companies
 * as contacts, bare names as user words.
 */
@RunWith(RobolectricTestRunner.class)
public class WordImportTaskTest {

    /** The phone book: one table a content path, rows as the reader asks for them. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                c.addRow(new Object[] { "1", "\u674e\u96f7" });
                c.addRow(new Object[] { "2", "Lucy" });
                c.addRow(new Object[] { "3", "\u738b\u4e94" });
                c.addRow(new Object[] { "4", "Al\u674e\u5c0f\u9f99" });
            } else if (path.equals("/data/phones")) {
                c.addRow(new Object[] { "1", "13800000000", 2 });
                c.addRow(new Object[] { "2", "010-1234", 3 });
            } else if (path.equals("/data/emails")) {
                c.addRow(new Object[] { "1", "li@example.com" });
            } else if (path.equals("/data") && "vnd.android.cursor.item/organization".equals(args[0])) {
                c.addRow(new Object[] { "2", "ACME" });
            } else if (path.equals("/data")) {
                c.addRow(new Object[] { "1", "1 Road", null, null, "Town", null, null, null, 1 });
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceStrings2.loadStringTables(app, true);
        DeviceEnv.initDirectories(app);
        ImeGlobals.core = null;
        ImeGlobals.initEngine(app);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void contactsAreImportedWithTheirDetailsAndBareNamesAsWords() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeUpdateActivity.class)
                .putExtra("type", (byte) 2).putExtra("key", 48424);
        Robolectric.buildActivity(ImeUpdateActivity.class, intent).setup();
        // the import runs on a worker thread and ends with its done message
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "\u5b8c\u6210".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));

        int li = ImeGlobals.core.PlCtGetCount("\u674e\u96f7");
        assertTrue(li > 0);
        String[] details = ImeGlobals.core.PlCtGetContact(li);
        assertEquals(6, details.length);
        java.util.List<String> infos = java.util.Arrays.asList(details).subList(3, 6);
        assertTrue(infos.contains("13800000000``\u674e\u96f7"));
        assertTrue(infos.contains("li@example.com``\u674e\u96f7"));
        assertTrue(infos.contains("1 RoadTown``\u674e\u96f7"));
        assertArrayEquals(new String[] { "1", "4", "010-1234``Lucy", "ACME``Lucy" },
                ImeGlobals.core.PlCtGetContact(ImeGlobals.core.PlCtGetCount("Lucy")));
        // each row's label id names its kind in the picker (ContactCache.labels)
        String[] labels = com.baidu.input.pub.ContactCache.labels;
        for (int i = 0; i < 3; i++) {
            String kind = labels[Integer.parseInt(details[i])];
            String value = details[3 + i];
            assertEquals(value, value.startsWith("138") ? "\u624b\u673a" : value.startsWith("li@") ? "\u7535\u5b50\u90ae\u4ef6" : "\u4f4f\u5b85", kind);
        }
        assertEquals("\u7535\u8bdd", labels[1]);
        assertEquals("\u5355\u4f4d", labels[4]);

        // No details: the name becomes a user word; a mixed name keeps the longer part only.
        assertEquals(1, ImeGlobals.core.PlFindUsWord("\u738b\u4e94", 1));
        assertEquals(1, ImeGlobals.core.PlFindUsWord("\u674e\u5c0f\u9f99", 1));
        assertEquals(0, ImeGlobals.core.PlFindUsWord("Al", 20));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("\u5b8c\u6210", String.valueOf(shadowOf(done).getMessage()));
    }

    @Test
    public void theStartupTaskRefreshesContactsOnlyThirtyDaysAfterTheLastRefresh() throws Exception {
        com.baidu.input.ime.ImeSettings.boolFlags[2] = true;
        long recent = System.currentTimeMillis() - 29L * 24 * 3600 * 1000;
        ImeGlobals.featureFlags.writeLong((short) 1826, recent);
        new StartupTask(RuntimeEnvironment.getApplication()).execute();
        assertEquals(-1, ImeGlobals.core.PlCtGetCount("Lucy"));

        ImeGlobals.featureFlags.writeLong((short) 1826, recent - 2L * 24 * 3600 * 1000);
        new StartupTask(RuntimeEnvironment.getApplication()).execute();
        assertTrue(ImeGlobals.core.PlCtGetCount("Lucy") > 0);
        assertTrue(ImeGlobals.featureFlags.readLong((short) 1826) > recent);
    }
}
