/*
 * Checks that the layout reports a keyboard when a measure pass asks for less height than its last
 * layout. The reported size is the difference between the two heights. A later taller measure
 * reports the keyboard hidden.
 */
package ru.dalretra.android.widget;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeyboardDetectorRelativeLayoutTest {

    @Test
    public void aShrinkingHeightReportsTheKeyboardAndAGrowingOneHidesIt() {
        KeyboardDetectorRelativeLayout layout = new KeyboardDetectorRelativeLayout(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        layout.addKeyboardStateChangedListener(new KeyboardDetectorRelativeLayout.KeyboardStateChangedListener() {
            @Override
            public void onKeyboardShown(int height) {
                events.add("shown " + height);
            }

            @Override
            public void onKeyboardHidden() {
                events.add("hidden");
            }
        });
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // Laying out at 800 first gives the previous height that the next measure is compared
        // with.
        layout.layout(0, 0, 480, 800);
        // 800 - 500 = 300, the height reported to onKeyboardShown.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 500);
        // Measuring back to the full 800 after the 500 layout fires onKeyboardHidden.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(List.of("shown 300", "hidden"), events);
    }
}
