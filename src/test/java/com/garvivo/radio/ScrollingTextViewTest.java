/*
 * Checks under Robolectric that a single-line marquee ScrollingTextView with overflowing text
 * reports itself focused though it holds no real focus.
 */
package com.garvivo.radio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {
    @Test
    public void reportsFocusItDoesNotHaveSoTheMarqueeRuns() {
        ScrollingTextView title = new ScrollingTextView(RuntimeEnvironment.getApplication());
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setText("A station name longer than the line it is shown on");

        // No focus is ever requested here, so hasFocus stays false, while isFocused must still
        // return true for the marquee to scroll.
        assertFalse(title.hasFocus());
        assertTrue(title.isFocused());
    }
}
