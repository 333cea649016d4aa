package com.baidu.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The place search screen the location page opens (type 1): the typed text goes back as "param". */
@RunWith(RobolectricTestRunner.class)
public class ImeSearchActivityTest {

    private static ImeSearchActivity open(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImeSearchActivity.class)
                .putExtra("type", (byte) 1).putExtra("text", text);
        return Robolectric.buildActivity(ImeSearchActivity.class, intent).setup().get();
    }

    @Test
    public void theGivenTextIsShownAndTheSearchButtonReturnsItTrimmed() {
        ImeSearchActivity activity = open("old place");
        EditText input = activity.findViewById(R.id.searchInput);
        assertEquals("old place", input.getText().toString());

        input.setText("  west lake ");
        activity.findViewById(R.id.searchButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("west lake", shadowOf(activity).getResultIntent().getStringExtra("param"));
    }

    @Test
    public void blankTextKeepsTheScreenOpenWithAHint() {
        ImeSearchActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.searchInput)).setText("   ");
        activity.findViewById(R.id.searchButton).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
    }
}
