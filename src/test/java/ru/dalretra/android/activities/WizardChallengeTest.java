package ru.dalretra.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.holders.Dashboard;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardChallengeTest {

    /** The phone's SMS inbox (the platform's provider): one message from the bank's number. */
    public static class Inbox extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (sortOrder.endsWith("OFFSET 0"))
                cursor.addRow(new Object[]{1, "900", System.currentTimeMillis(), "Pokupka 100.00 RUB"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aNewUserWithBankSmsChoosesAGoalThatIsSentToTheServer() throws Exception {
        ApiServer server = SignedIn.onServer();
        try {
            server.addRows("company", new JSONArray().put(new JSONObject().put("id", 4624).put("title", "Bank")
                    .put("country", 1).put("changed", 1)));
            server.addRows("phone", new JSONArray().put(new JSONObject().put("id", 1).put("company", 4624)
                    .put("number", "900").put("changed", 1)));
            assertNull(SignedIn.sync());
            Robolectric.setupContentProvider(Inbox.class, "sms");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);

            // after registration the app hands on to the wizard: currency first, the SMS import (not wanted), the goal
            Activity wizard = RunApp.start(new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class));
            wizard.findViewById(R.id.done_button).performClick();
            Dashboard.settle();
            wizard.findViewById(R.id.checkbox_parse_none).performClick();
            wizard.findViewById(R.id.parse_button).performClick();
            Dashboard.settle();
            RecyclerView goals = (RecyclerView) wizard.findViewById(R.id.recycler_view);
            assertEquals(9, goals.getAdapter().getItemCount());
            assertEquals(wizard.getString(R.string.wizard_challenge_goal), ((android.widget.TextView) goals.getChildAt(1)).getText().toString());
            goals.getChildAt(1).performClick();
            Dashboard.settle();
            assertTrue(wizard.isFinishing());
            assertEquals(MainActivity.class.getName(), Dashboard.started(wizard, MainActivity.class).getComponent().getClassName());

            // the goal is sent in the background: the user's settings on the server show it
            String[] goal = {null};
            SignedIn.until(() -> {
                DalreTraAPI.json("/v8/user/", (DalreTraAPI.JsonBodyFactory) JSONObject::new).toBlocking()
                        .subscribe(json -> goal[0] = json.isNull("mainGoal") ? null : json.optString("mainGoal"));
                return goal[0] != null;
            });
            assertEquals("goal", goal[0]);
        } finally {
            server.stop();
        }
    }
}
