/*
 * Drives the account editor's list of SMS sync ids for one card: it edits the number, adds a
 * second one, deletes the edited one through its dialog, then saves and reads the account row back
 * from the database. The helpers wait for the newest showing AlertDialog, check its title against
 * all the texts in its view tree, and find its first app EditText by depth-first search.
 */
package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.widget.EditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncIdsTest {

    @Test
    public void theAccountEditorEditsAddsAndDeletesTheAccountsSyncIds() throws Exception {
        SignedIn.profile();
        String card = Plugins.bankAccount("My card", "4276");
        Activity main = RunApp.start();
        Plugins.inRow(main, "My card", R.id.settings_button).performClick();
        // Plugins.next builds the activity that the settings button started, which is the account
        // editor.
        Activity edit = Plugins.next(main).get();

        // edit the card's number
        ((View) Plugins.inRow(edit, "4276", R.id.text_label).getParent()).performClick();
        // Clicking the number's row opens an editor titled "Edit SMS code"; dialog() fails the
        // test, with every text of the dialog as its message, if a different dialog comes up.
        AlertDialog dialog = dialog("Edit SMS code");
        input(dialog).setText("4277");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Plugins.idle(50);
        // add another
        Plugins.click(edit.getWindow().getDecorView(), "+ Card or account number");
        AlertDialog added = dialog("New SMS code");
        input(added).setText("9999");
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Plugins.idle(50);
        String screen = RunApp.describe(edit);
        // 4276 is gone and 4277 is present, so the edit replaced the number rather than adding a
        // new one.
        assertTrue(screen, screen.contains("4277") && screen.contains("9999") && !screen.contains("4276"));
        // delete the first
        ((View) Plugins.inRow(edit, "4277", R.id.text_label).getParent()).performClick();
        // In the edit dialog the negative button removes the number, which leaves only 9999.
        dialog("Edit SMS code").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Plugins.idle(50);

        shadowOf(edit).clickMenuItem(R.id.save_item);
        SignedIn.until(edit::isFinishing);
        // With 4277 deleted, the syncID column holds the single remaining number 9999.
        assertEquals("9999", Plugins.value("SELECT syncID FROM account WHERE id = ?", card));
    }

    /** The sync id editor shown, with its title. */
    private static AlertDialog dialog(String title) {
        // Only a showing AlertDialog passes, so a dialog that is still closing does not count.
        SignedIn.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(describe(dialog), describe(dialog).contains(title));
        return dialog;
    }

    private static String describe(AlertDialog dialog) {
        return texts(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /**
     * Pre-order walk that writes each TextView's text on its own line; an EditText is a TextView,
     * so typed text appears in the output too.
     */
    private static StringBuilder texts(android.view.View view, StringBuilder out) {
        if (view instanceof android.widget.TextView)
            out.append(((android.widget.TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            texts(((android.view.ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static EditText input(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * The match is against the app's own EditText class, so a plain android.widget.EditText is
     * passed over; the first match in pre-order is returned, or null when there is none.
     */
    private static EditText find(android.view.View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
