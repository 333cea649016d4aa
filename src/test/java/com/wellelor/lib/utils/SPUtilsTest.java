package com.wellelor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SPUtilsTest {

    @Test
    public void storedValuesComeBackByTheDefaultsType() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.put(context, "test", "function_one", 3);
        SPUtils.put(context, "test", "function_one_name", "语音输入");
        SharedPreferences sp = context.getSharedPreferences("test", Context.MODE_PRIVATE);

        assertEquals(3, SPUtils.get(sp, "function_one", 0));
        assertEquals("语音输入", SPUtils.get(sp, "function_one_name", "无"));
        assertEquals(4, SPUtils.get(sp, "function_five", 4));
        assertNull(SPUtils.get(sp, "function_one", 1.0d));
    }

    @Test
    public void anOtherTypeIsStoredAsItsText() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.put(context, "test", "ratio", 1.5d);
        assertEquals("1.5", SPUtils.get(context, "test", "ratio", ""));
    }
}
