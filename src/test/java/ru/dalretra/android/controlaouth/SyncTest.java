package ru.dalretra.android.controlaouth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import ru.dalretra.android.SignedIn;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private ApiServer server;

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    @Test
    public void aLocalChangeIsSentAndTheServersChangesComeBack() throws Exception {
        server = SignedIn.onServer();
        assertEquals(2, Profile.getAccounts().size());
        assertNotNull(Profile.getDebtAccountId());

        Tag tag = new Tag();
        tag.id = UUID.randomUUID().toString();
        tag.title = "Food";
        tag.setInserted();
        tag.saveNow();
        server.addRows("instrument", new JSONArray().put(new JSONObject().put("id", 4).put("title", "Tenge")
                .put("shortTitle", "KZT").put("symbol", "T").put("rate", "0.15").put("changed", 1)));
        assertNull(SignedIn.sync());

        assertEquals("Food", find(server.rows("user", "tag"), tag.id).getString("title"));
        Profile.reload();
        assertEquals("KZT", Profile.getInstrument(4L).shortTitle);
    }

    static JSONObject find(JSONArray rows, String id) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("id").equals(id))
                return rows.getJSONObject(i);
        return null;
    }
}
