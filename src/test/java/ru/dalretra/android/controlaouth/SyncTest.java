/*
 * Tests of the two-way sync between the local tables and an ApiServer. SignedIn.sync returns null
 * on success or the error text shown to the user. nextUpload builds the body the next sync would
 * send, from the stored client and server timestamps, so the tests can see what is still queued.
 * transaction builds a server-side transaction row, and find looks a row up by id. The tests cover
 * a round trip, syncing from the main screen on resume and from its menu row, upload bookkeeping
 * including deletions, and failures that keep changes queued.
 */
package ru.dalretra.android.controlaouth;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ApiServer server;

    @After
    public void stop() {
        SignedIn.stop(server);
    }

    @Test
    public void aLocalChangeIsSentAndTheServersChangesComeBack() throws Exception {
        server = SignedIn.onServer();
        // The profile from SignedIn.onServer starts with two accounts, one of which is the debt
        // account.
        assertEquals(2, Profile.getAccounts().size());
        assertNotNull(Profile.getDebtAccountId());

        Tag tag = new Tag();
        tag.id = UUID.randomUUID().toString();
        tag.title = "Food";
        // setInserted marks the tag as a new local change, and saveNow stores it, so the next sync
        // uploads it.
        tag.setInserted();
        tag.saveNow();
        // Instrument 4 exists only on the server, so finding it locally after the sync shows the
        // download side.
        server.addRows("instrument", new JSONArray().put(new JSONObject().put("id", 4).put("title", "Tenge")
                .put("shortTitle", "KZT").put("symbol", "T").put("rate", "0.15").put("changed", 1)));
        assertNull(SignedIn.sync());

        assertEquals("Food", find(server.rows("user", "tag"), tag.id).getString("title"));
        // The profile is reloaded so that it sees the instrument the sync wrote to the tables.
        Profile.reload();
        assertEquals("KZT", Profile.getInstrument(4L).shortTitle);
    }

    @Test
    public void theMainScreenSyncsOnResumeAndFromItsMenuRowAndShowsWhen() throws Exception {
        server = SignedIn.onServer();
        server.put("user", "tag", new JSONObject().put("id", "old").put("title", "Old").put("changed", 1));
        // The first sync brings "old" into the local table, so its later removal on the server has
        // something to delete.
        assertNull(SignedIn.sync());
        assertEquals(1, ObjectTable.search(Tag.class, "id = ?", new String[]{"old"}).size());
        // Uses the default account if the profile has it, otherwise the first account.
        String cash = Profile.getAccount(Profile.getDefaultAccountId()) != null ? Profile.getDefaultAccountId()
                : Profile.getAccounts().keySet().iterator().next();
        // changed 2 is higher than the earlier 1, so the renamed account counts as a newer change
        // on the server.
        server.put("user", "account", new JSONObject().put("id", cash).put("title", "Wallet").put("changed", 2));
        JSONObject t1 = transaction(cash);
        server.put("user", "transaction", t1);
        server.remove("user", "tag", "old");
        Tag tag = new Tag();
        tag.id = "food";
        tag.title = "Food";
        tag.setInserted();
        tag.saveNow();
        // Zeroing the timestamp lets the wait below detect the sync that the main screen runs on
        // resume.
        OAuthUtils.setLastSynchronizationTimestamp(0);

        Activity main = RunApp.start();
        assertEquals(MainActivity.class, main.getClass());
        SignedIn.until(() -> OAuthUtils.getLastSynchronizationTimestamp() != 0);
        assertEquals(1, ObjectTable.search(Transaction.class, "id = ?", new String[]{t1.getString("id")}).size());
        assertEquals("Wallet", ObjectTable.search(Account.class, "id = ?", new String[]{cash}).get(0).title);
        assertEquals(0, ObjectTable.search(Tag.class, "id = ?", new String[]{"old"}).size());
        assertEquals("Food", find(server.rows("user", "tag"), "food").getString("title"));
        TextView label = main.findViewById(R.id.sync_label);
        // The sync label reads the "updated" text followed by a space and the time.
        SignedIn.until(() -> label.getText().toString().startsWith(main.getString(R.string.menu_updated) + " "));

        JSONObject t2 = transaction(cash);
        String t2Id = t2.getString("id");
        server.put("user", "transaction", t2);
        // Tapping the sync row runs another sync, which brings t2 in without a restart.
        main.findViewById(R.id.sync_layout).performClick();
        SignedIn.until(() -> ObjectTable.search(Transaction.class, "id = ?", new String[]{t2Id}).size() == 1);
    }

    /** What the next sync would send: the app's own request body. */
    static JSONObject nextUpload() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The final argument is null; the body is written to the stream and then parsed back as
        // JSON.
        DiffTask.getRequestBody(body, OAuthUtils.getLastClientTimestamp(), OAuthUtils.getLastServerTimestamp(), null);
        return new JSONObject(body.toString("UTF-8"));
    }

    @Test
    public void aChangeIsSentOnceADeletionLeavesATombstoneAndTheServerStampIsKept() throws Exception {
        server = SignedIn.onServer();
        SignedIn.nextSecond();
        assertNull(SignedIn.sync());
        long stamp = OAuthUtils.getLastServerTimestamp();
        assertTrue(stamp > 0);
        // Right after a successful sync nothing is queued, so the body has no tag key.
        assertFalse(nextUpload().has("tag"));

        Tag tag = new Tag();
        tag.id = "food";
        tag.title = "Food";
        tag.setInserted();
        tag.saveNow();
        assertEquals("food", nextUpload().getJSONArray("tag").getJSONObject(0).getString("id"));
        // The body carries the server timestamp kept from the last sync, so the server can send
        // only later changes.
        assertEquals(stamp, nextUpload().getLong("serverTimestamp"));
        SignedIn.nextSecond();
        assertNull(SignedIn.sync());
        // After a successful sync the tag is not queued again, and the stored server timestamp has
        // moved forward.
        assertFalse(nextUpload().has("tag"));
        assertTrue(OAuthUtils.getLastServerTimestamp() > stamp);

        tag.deleteNow();
        // Deleting leaves a tombstone: the body lists the tag's id under deletion.
        assertEquals("food", nextUpload().getJSONArray("deletion").getJSONObject(0).getString("id"));
        SignedIn.nextSecond();
        assertNull(SignedIn.sync());
        assertNull(find(server.rows("user", "tag"), "food"));
        // Once the deletion is sent, the tombstone is not sent a second time.
        assertFalse(nextUpload().has("deletion"));
    }

    @Test
    public void aFailedSyncShowsTheNetworkErrorAndKeepsTheChangeUnsent() throws Exception {
        server = SignedIn.onServer();
        Tag tag = new Tag();
        tag.id = "food";
        tag.title = "Food";
        tag.setInserted();
        tag.saveNow();
        String token = OAuthUtils.getAccessToken();
        OAuthUtils.setAccessToken("stale");
        String networkError = RuntimeEnvironment.getApplication().getString(R.string.error_network);
        // A rejected token is reported with the network error text, and the tag stays queued.
        assertEquals(networkError, SignedIn.sync());
        assertTrue(nextUpload().has("tag"));

        OAuthUtils.setAccessToken(token);
        assertNull(SignedIn.sync());
        assertEquals("Food", find(server.rows("user", "tag"), "food").getString("title"));

        tag.title = "Meals";
        tag.setUpdated();
        tag.saveNow();
        // With the server stopped, the edited tag fails to go out, and the queued body holds the
        // newest title.
        server.stop();
        assertEquals(networkError, SignedIn.sync());
        assertEquals("Meals", nextUpload().getJSONArray("tag").getJSONObject(0).getString("title"));
        // A sync without a listener shows its error as a message, also after the first time.
        for (int i = 0; i < 2; i++) {
            // Resetting the toasts each time makes the wait see a toast from this call, not the
            // one from the previous pass.
            ShadowToast.reset();
            DalreTraAPI.sync(null);
            SignedIn.until(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** A transaction as another device of the user sends it. */
    public static JSONObject transaction(String account) throws Exception {
        // Both sides use the same account and instrument 1, with outcome 250, income 0 and changed
        // 1; the id is random, so each call gives a new transaction.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("user", Profile.getUserId()).put("date", "2026-12-01")
                .put("income", 0).put("outcome", 250).put("incomeAccount", account).put("outcomeAccount", account)
                .put("incomeInstrument", 1).put("outcomeInstrument", 1).put("changed", 1).put("deleted", false);
    }

    /**
     * Scans the rows in order and returns the first one with the id, or null when none has it, as
     * the deletion check relies on.
     */
    static JSONObject find(JSONArray rows, String id) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("id").equals(id))
                return rows.getJSONObject(i);
        return null;
    }
}
