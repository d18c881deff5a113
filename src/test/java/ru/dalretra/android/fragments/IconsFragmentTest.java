/*
 * Drives the category editor end to end under Robolectric. It starts the tag editor from the main
 * screen's plus button and opens the icon-and-colour picker three times, checking that the back
 * arrow, an icon tap and the tick each close it. It then saves the category and checks the stored
 * tag row. picker() finds the picker among the editor's fragments, and cell() lays a picker grid
 * out so that its cells exist to be tapped.
 */
package ru.dalretra.android.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dalretra.android.R;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditTagActivity;
import ru.dalretra.android.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IconsFragmentTest {

    /**
     * Scans every fragment of the editor rather than looking one up by tag. It returns null when
     * no IconsFragment is attached, and the test reads that null as the picker having closed.
     */
    private static IconsFragment picker(EditTagActivity editor) {
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IconsFragment) {
                return (IconsFragment) fragment;
            }
        }
        return null;
    }

    /** Cell i of a grid of the picker, as laid out on the screen. */
    private static View cell(IconsFragment picker, int grid, int i) {
        GridView view = picker.getView().findViewById(grid);
        // A GridView creates its child views only during layout, so it is measured and laid out at
        // an exact 1080 by 8000 pixels before getChildAt(i). The tall height leaves room for rows
        // down to the wanted index.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
        return view.getChildAt(i);
    }

    @Test
    public void aNewCategoryGetsTheIconAndColourPickedForIt() throws Exception {
        ShellSteps.newProcess();
        SignedIn.profile();
        MainActivity main = ShellSteps.launch().get();
        ShellSteps.open(main, 6);
        main.findViewById(R.id.plus_item).performClick();
        // The plus button starts the editor for a result. Robolectric only records that intent, so
        // the editor is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, intent).setup().get();
        ShellSteps.idle(500);

        // The back arrow leaves without a choice.
        editor.findViewById(R.id.icon_line).performClick();
        ShellSteps.idle(100);
        // The toolbar is read before the colour tap. ShellSteps.first takes its first ImageButton
        // as the back arrow.
        android.support.v7.widget.Toolbar bar = picker(editor).getView().findViewById(R.id.toolbar);
        // A colour is picked before backing out, so the back arrow is checked with a choice
        // already made. Only the picker's closing is asserted here.
        cell(picker(editor), R.id.colors_grid, 3).performClick();
        ShellSteps.first(bar, android.widget.ImageButton.class).performClick();
        ShellSteps.idle(500);
        assertNull(picker(editor));

        // A colour, then an icon: the icon ends the choice.
        editor.findViewById(R.id.icon_line).performClick();
        ShellSteps.idle(100);
        // The picker is looked up afresh for each grid, because the instance from the first round
        // was removed.
        cell(picker(editor), R.id.colors_grid, 3).performClick();
        cell(picker(editor), R.id.grid_view, 2).performClick();
        ShellSteps.idle(500);
        assertNull(picker(editor));

        // Opened again, the picker keeps the choice; its tick hands it back as it is.
        editor.findViewById(R.id.icon_line).performClick();
        ShellSteps.idle(100);
        // The tick is pressed with no new taps. The saved row checked at the end shows that the
        // colour and icon from the second round came through it.
        picker(editor).getView().findViewById(R.id.choose_item).performClick();
        ShellSteps.idle(500);
        assertNull(picker(editor));

        ShellSteps.first(editor.getWindow().getDecorView(), EditText.class).setText("Beer");
        editor.findViewById(R.id.save_item).performClick();
        // Saving finishes the editor, and until waits for isFinishing before the database is read.
        ShellSteps.until(editor::isFinishing);
        // Exactly one tag must carry the title, the icon name and the colour. The colour is bound
        // as the decimal string of the long, like every query argument here.
        assertEquals(1, ShellSteps.count("SELECT id FROM tag WHERE title = ? AND icon = ? AND color = ?", "Beer", "2001_beer",
                String.valueOf(0x43A047L)));
    }
}
