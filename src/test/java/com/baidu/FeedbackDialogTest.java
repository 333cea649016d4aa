package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.baidu.input.ImeUpdateActivity;
import com.baidu.input.pub.ResourceStrings2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;


/** The feedback form (ImeUpdateActivity type 15) with and without a network. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void storageAndNetwork() {
        ThemeInstallTaskTest.sdcardIn(tmp.getRoot());
        NetworkRequest.setContext(RuntimeEnvironment.getApplication());
    }

    private static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private ImeUpdateActivity activity;

    private AlertDialog openForm() {
        activity = Robolectric.buildActivity(ImeUpdateActivity.class, new Intent().putExtra("type", (byte) 15)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theFormOpensWithItsFieldsAndEmptyFeedbackIsNotSent() {
        wifi(true);
        AlertDialog form = openForm();
        assertEquals("意见反馈", shadowOf(form).getTitle().toString());
        Object task = ReflectionHelpers.getField(activity, "task");
        assertEquals("请输入您的意见或建议", ((EditText) ReflectionHelpers.getField(task, "contentField")).getHint().toString());

        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("反馈内容不能为空", shadowOf(shown).getMessage().toString());
        assertNull(ReflectionHelpers.getField(task, "installTask"));
    }

    @Test
    public void withoutANetworkOnlyTheNoticeIsShown() {
        wifi(false);
        AlertDialog notice = openForm();
        assertEquals("网络不可用，暂时无法发送反馈", shadowOf(notice).getTitle().toString());
    }
}
