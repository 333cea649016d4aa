package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.pub.DeviceEnv;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about/experience screen by its key: the experience plan, the agreement, and sharing (key 9). */
@RunWith(RobolectricTestRunner.class)
public class ImeUserExperienceActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void keyboardStarted() {
        ResourceStrings2.loadStringTables(RuntimeEnvironment.getApplication(), true);
        ResourceStrings2.fileNames[7] = tmp.getRoot().getPath() + "/baidu/";
        ResourceStrings2.fileNames[8] = tmp.getRoot().getPath() + "/baidu/ime/";
        DeviceEnv.initDirectories(RuntimeEnvironment.getApplication());
        DeviceEnv.initAppInfo(RuntimeEnvironment.getApplication());
        ImeGlobals.initEngine(RuntimeEnvironment.getApplication());
    }

    private static Activity open(Intent intent) {
        Activity a = Robolectric.buildActivity(ImeUserExperienceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra("sms_body", text).putExtra("key", (byte) 9);
    }

    @Test
    public void theExperiencePlanAndTheAgreementOpenWithTheirTitlesAndTexts() {
        Activity plan = open(new Intent().putExtra("key", (byte) 1));
        assertEquals("用户体验计划", plan.getTitle().toString());
        assertTrue(shownText(plan).toString().startsWith("加入用户体验计划后"));
        Activity agreement = open(new Intent().putExtra("key", (byte) 10));
        assertEquals("服务协议", agreement.getTitle().toString());
        CharSequence text = shownText(agreement);
        assertTrue(text.toString().startsWith("欢迎使用本输入法"));
        // its first 服务协议 links to the agreement page
        assertEquals(1, ((android.text.Spanned) text).getSpans(0, text.length(),
                android.text.style.ClickableSpan.class).length);
    }

    /** The text of a page whose content is a scroll view over a column that starts with it. */
    private static CharSequence shownText(Activity page) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText();
    }

    @Test
    public void aShareListsTheChatAppAndItsPickSendsItTheText() {
        ComponentName chat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareImgUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try { filter.addDataType("image/jpeg"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, filter);

        Activity screen = open(share("look at this"));
        ListView list = screen.findViewById(R.id.share_list);
        assertEquals(2, list.getAdapter().getCount()); // the chat app, then "other"
        list.performItemClick(null, 0, 0);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(chat, sent.getComponent());
        assertEquals("look at this", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withNoListedAppTheShareGoesToTheSystemChooser() {
        Activity screen = open(share("hello"));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }
}
