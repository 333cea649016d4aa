package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "[tag number]" section and "name=value" format of the skin files, read here as an
 * animation file (AnimationSet, whose frames are KeyEntry values).
 */
@RunWith(RobolectricTestRunner.class)
public class SectionParserTest {

    private static AnimationSet parse(String text) throws Exception {
        SectionParser.setContext(RuntimeEnvironment.getApplication());
        AnimationSet set = new AnimationSet();
        set.load2(text.getBytes("UTF-8"), true);
        return set;
    }

    @Test
    public void sectionsNamesAndValuesAreReadAsWrittenAndUnknownNamesSkipped() throws Exception {
        AnimationSet set = parse("[GLO]\r\n items = 2\r\nnosuch=9\r\n[BAR]\nheight=7\np77=4 [x]\n"
                + "[ICO1]\npos=-3,12\nkey=B5\n[ICO2]\nbox=1,-2,3,4\nkey=a");
        assertTrue(set.loaded);
        assertEquals(2, set.frameCount);
        assertEquals(7, set.cellStyleIndex);
        assertEquals(4, set.barIndex);
        assertArrayEquals(new int[] {-3, 12}, set.getFrame(1).size);
        assertEquals(0xB0000 | '5', set.getFrame(1).key);
        assertArrayEquals(new int[] {1, -2, 3, 4}, set.getFrame(2).bounds);
        // The last line needs no line end.
        assertEquals('a', set.getFrame(2).key);
    }

    @Test
    public void keyValuesAreCharactersTypedCodesOrText() throws Exception {
        AnimationSet set = parse("[GLO]\nitems=4\n[ICO1]\nkey=F12\n[ICO2]\nkey=\u4f60\n[ICO3]\nkey=ok\n[ICO4]\nkey=Zab");
        assertEquals(0xF0000 | 12, set.getFrame(1).key);
        assertEquals('\u4f60', set.getFrame(2).key);
        assertEquals(0x10000, set.getFrame(3).key);
        assertEquals(0x20000, set.getFrame(4).key);
    }
}
