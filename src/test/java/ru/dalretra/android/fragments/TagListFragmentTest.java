/*
 * Robolectric tests of the category list. They cover creating categories (one of them a child),
 * editing one, deleting one together with its children, and adding a category from the tag grid of
 * the transaction form. `setUp` signs a profile in and opens the main screen. `create` opens the
 * editor from "+", types the title and, if a parent title is given, selects it in the parent
 * spinner. Results are checked both on screen with `Screens.texts` and in the database with
 * `Screens.query`, whose rows come back with columns joined by "|" and each row ended by a
 * newline.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalretra.android.R;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.holders.TagGridItem;
import ru.dalretra.android.support.ZenUtils;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagListFragmentTest {
    private MainActivity mMain;
    /**
     * Set by the first test only, which reads its list.
     */
    private TagListFragment mTags;

    @Before
    public void setUp() throws Exception {
        SignedIn.profile();
        mMain = Screens.main();
    }

    private EditActivity create(String title, String parent) throws Exception {
        Screens.tapMenu(mMain, R.id.plus_item);
        EditActivity edit = Screens.follow(mMain);
        Screens.type(edit, R.id.text_label, title);
        if (parent != null) {
            Spinner parents = edit.findViewById(R.id.parent_spinner);
            // Selects every spinner item equal to the parent title. With unique titles that is one
            // item; with no match, the spinner keeps its current selection.
            for (int i = 0; i < parents.getCount(); i++)
                if (parent.equals(parents.getItemAtPosition(i)))
                    parents.setSelection(i);
        }
        return edit;
    }

    @Test
    public void categoriesAreListedCreatedEditedAndDeletedWithTheirChildren() throws Exception {
        // Drawer row 7 is the category list. A new profile lists only "Balance correction".
        mTags = Screens.menu(mMain, 7, TagListFragment.class);
        assertEquals("Balance correction\n", Screens.texts(mTags.mList));
        EditActivity edit = create("Food", null);
        // Food is also shown for income. Cafe keeps the defaults, which the query below sees as
        // showIncome false.
        edit.findViewById(R.id.show_income).performClick();
        Screens.tapMenu(edit, R.id.save_item);
        Screens.tapMenu(create("Cafe", "Food"), R.id.save_item);
        assertEquals("Balance correction\nFood\nCafe\n", Screens.texts(mTags.mList));
        // Food's id is Cafe's parent, and it is used later to check the edit and the deletion
        // record.
        String food = Screens.query("SELECT id FROM tag WHERE title = 'Food'").trim();
        assertEquals("Food|null|true|true|null|null|false\nCafe|" + food + "|false|true|null|null|false\n", Screens.query(
                "SELECT title, parent, showIncome, showOutcome, icon, color, required FROM tag WHERE title != 'Balance correction'"));

        Screens.tapRow(mTags.mList, "Food");
        edit = Screens.follow(mMain);
        Screens.type(edit, R.id.text_label, "Meals");
        edit.findViewById(R.id.icon_line).performClick();
        Screens.settle();
        View icons = Screens.find(edit, IconsFragment.class).getView();
        ((GridView) icons.findViewById(R.id.colors_grid)).getChildAt(2).performClick();
        ((GridView) icons.findViewById(R.id.grid_view)).getChildAt(2).performClick();
        Screens.settle();
        // Flips "required" to true; the query below expects true.
        edit.findViewById(R.id.required).performClick();
        Screens.tapMenu(edit, R.id.save_item);
        assertEquals("Balance correction\nMeals\nCafe\n", Screens.texts(mTags.mList));
        assertEquals("Meals|2001_beer|" + 0xFB8D01 + "|true\n", Screens.query(
                "SELECT title, icon, color, required FROM tag WHERE id = ?", food));

        Screens.tapRow(mTags.mList, "Meals");
        edit = Screens.follow(mMain);
        // Deleting Meals after confirming also removes its child Cafe from the tag table. Only the
        // parent gets a row in deletion.
        Screens.tapMenu(edit, R.id.delete_item);
        Screens.answer(true);
        assertEquals("Balance correction\n", Screens.texts(mTags.mList));
        assertEquals("Balance correction\n", Screens.query("SELECT title FROM tag"));
        assertEquals("tag|" + food + "\n", Screens.query("SELECT object, object_id FROM deletion"));
    }

    @Test
    public void aCategoryAddedFromTheTagGridOfTheTransactionFormIsOfferedAndChosen() throws Exception {
        // Drawer row 2 is the timeline, whose "+" opens the transaction form.
        Screens.menu(mMain, 2, TimelineFragment.class);
        Screens.tapMenu(mMain, R.id.plus_item);
        Activity transaction = Screens.follow(mMain);
        View grid = transaction.findViewById(R.id.tag_grid_view);
        List<View> cells = Screens.tappable(grid);
        cells.get(cells.size() - 1).performClick(); // more
        Screens.settle();
        cells = Screens.tappable(grid);
        cells.get(cells.size() - 1).performClick(); // plus
        Screens.settle();
        EditActivity edit = Screens.follow(transaction);
        // A category created from the form's grid starts with expense shown; the query below also
        // requires showIncome to be false.
        assertTrue(((CheckBox) edit.findViewById(R.id.show_outcome)).isChecked());
        Screens.type(edit, R.id.text_label, "Gifts");
        Screens.tapMenu(edit, R.id.save_item);

        assertTrue(edit.isFinishing());
        String gifts = Screens.query("SELECT id FROM tag WHERE title = 'Gifts' AND showOutcome = 'true' AND showIncome = 'false'").trim();
        assertTrue(gifts.length() > 0);
        // offered in the grid, and chosen: shown white on its colour
        View chosen = Screens.tappable(grid).get(0);
        // The chosen cell shows the short title "Gi" above the full title.
        assertEquals("Gi\nGifts\n", Screens.texts(chosen));
        assertEquals(ZenUtils.getColor(R.color.white), TagGridItem.getItem(chosen).shortTitleLabel.getCurrentTextColor());
    }
}
