/*
 * Checks the plugin runtime directly under Robolectric. It covers how AccountParser matches a
 * script's bank accounts to the user's accounts, and how ZPCast and ZPAPI pass values and errors
 * between the JavaScript context and Java. It also covers how ZPVerifier accepts a script only
 * together with a matching signature, and how a preferences XML gives the plugin's screen and
 * JSON. Tests that need accounts sign in with SignedIn.profile first and add rows through the
 * account helper, which imports each row and reloads Profile.
 */
package ru.dalretra.android.zenplugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import ru.dalretra.android.SignedIn;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.zenplugin.preference.ZPEditTextPreference;
import ru.dalretra.android.zenplugin.preference.ZPPreference;
import ru.dalretra.android.zenplugin.preference.ZPPreferenceScreen;
import ru.dalretra.server.PluginHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ZPRulesTest {

    @Test
    public void bankAccountsMatchByCompanyCurrencyAndNumberActiveBeforeArchived() throws Exception {
        SignedIn.profile();
        // There are three accounts: an archived card and an active checking account that share
        // 4276 at the test bank's company, and a card of another company with 5555.
        account("Old card", "ccard", "4276", PluginHandler.COMPANY, true);
        String card = account("Card", "checking", "1111,4276", PluginHandler.COMPANY, false);
        account("Other bank", "ccard", "5555", 9999L, false);
        ZPManifest manifest = new ZPManifest();
        manifest.id = "testbank";
        manifest.company = PluginHandler.COMPANY;
        JSContext js = new JSContext();

        AccountParser parser = new AccountParser(manifest, new ZPInteractor(), null);
        // The script's 4276 matches the active account, where it is one entry of the list
        // "1111,4276", and not the archived card that also has 4276, even though the types differ.
        assertEquals(card, parser.parseAccount(js.evaluateScript(
                "({id: 'a1', title: 'Card', type: 'card', syncID: ['4276'], instrument: 'RUB'})")).account.id);
        // the other bank's number is no match for this bank: the app asks, here with no screen to ask on
        String[] asked = {null};
        // This call runs on its own thread while the test waits with SignedIn.until; only the
        // exception's message is checked.
        new Thread(() -> {
            try {
                parser.parseAccount(js.evaluateScript("({id: 'a2', title: 'X', syncID: '5555', instrument: 'RUB'})"));
            } catch (Exception e) {
                asked[0] = e.getMessage();
            }
        }).start();
        SignedIn.until(() -> asked[0] != null);
        assertTrue(asked[0], asked[0].startsWith("[IAE]"));
        // a reference names the cash account by type and currency
        assertTrue(parser.parseAccount("cash#RUB").accounts.contains(Profile.getAccounts().values().stream()
                .filter(a -> "Cash".equals(a.title)).findFirst().get().id));

        // an account the user skipped is not matched again
        Account skipped = new Account(Profile.getAccount(card));
        // A copy of the matched account is passed as already skipped, so the same script account
        // now yields no account and is reported as skipped by its script id.
        AccountParser skipping = new AccountParser(manifest, new ZPInteractor(), new ArrayList<>(Collections.singletonList(skipped)));
        assertNull(skipping.parseAccount(js.evaluateScript(
                "({id: 'a1', title: 'Card', syncID: '4276', instrument: 'RUB'})")).account);
        assertTrue(skipping.isSkipped("a1"));
    }

    @Test
    public void valuesCrossBetweenScriptsAndJava() throws Exception {
        SignedIn.profile();
        JSContext js = new JSContext();
        // The object's values are typed loosely on purpose: a number as a string, a fraction,
        // 'TRUE' as a string, a date string, a Date, an array and a null.
        JSObject o = js.evaluateScript("({s: '12.50', n: 3.7, b: 'TRUE', day: '2026-12-01', epoch: new Date(0), list: [1, 'x'], nil: null})").toObject();
        // BigDecimal.equals compares scale, so "12.50" must come back as 12.5 with scale 1: the
        // trailing zero is dropped.
        assertEquals(new BigDecimal("12.5"), ZPCast.jsonGet(BigDecimal.class, o, "s"));
        // 3.7 gives 3, so the number is truncated, not rounded.
        assertEquals(Integer.valueOf(3), ZPCast.jsonGet(Integer.class, o, "n"));
        assertEquals(Boolean.TRUE, ZPCast.jsonGet(Boolean.class, o, "b"));
        assertEquals("2026-12-01", ZenDate.format(ZenDate.FORMAT_SQL, ZPCast.jsonGetDate(o, "day").first));
        assertEquals(0.0, o.property("epoch").toNumber(), 0);
        assertTrue(o.property("list").isArray() && o.property("list").toJSArray().get(1).toString().equals("x"));
        // An explicit null and a missing key both give null.
        assertNull(ZPCast.jsonGet(String.class, o, "nil"));
        assertNull(ZPCast.jsonGet(String.class, o, "missing"));
        assertEquals("{\"a\":[1,\"b\"]}", js.evaluateScript("({a: [1, 'b']})").toJSON());

        // Java methods get their arguments by type; a Java error is a script error that scripts catch
        ZPAPI api = new ZPAPI(js, null, null, null, new ZPNetworkHandler());
        assertNull(api.getError());
        api.evaluateScript("DalreTra.trace(42, {from: 'main'})");
        // The log line is "[ZP]: ", then the arguments after the first as a JSON array, then the
        // first argument: 42 with {from: 'main'} gives [{"from":"main"}] 42.
        assertEquals("[ZP]: [{\"from\":\"main\"}] 42\n", api.getLog());
        // A result that is not an object makes the Java side throw, and the script catches that as
        // an ordinary error with this message.
        assertEquals("[ROB] Wrong result object", js.evaluateScript("try { DalreTra.setResult(5) } catch (e) { e.message }").toString());
        JSObject error = js.evaluateScript("new DalreTra.Error('Bank is down', true, false)").toObject();
        // The message of the script Error becomes the API's error; its second argument true sets
        // allowRetry and its third argument false leaves fatal off.
        api.handleException(error);
        assertEquals("Bank is down", api.getError());
        assertTrue(api.getAllowRetry() && !api.getFatal());
    }

    @Test
    public void scriptsRunOnlyWithTheirSignature() throws Exception {
        byte[] script = "function main() {}".getBytes();
        // A script verifies only with the signature made for its exact bytes: a changed body
        // fails, and so does a missing signature.
        assertTrue(ZPVerifier.verifyFile(script, PluginHandler.sign(script)));
        assertFalse(ZPVerifier.verifyFile("function main() { steal() }".getBytes(), PluginHandler.sign(script)));
        assertFalse(ZPVerifier.verifyFile(script, null));
        // The bundled API script verifies against its own .sign asset.
        assertTrue(ZPVerifier.verifyFile(ZenUtils.getAssetBytes("ZenPlugin/js/ZPAPI.js"), ZenUtils.getAssetBytes("ZenPlugin/js/ZPAPI.js.sign")));
    }

    @Test
    public void thePreferencesXmlGivesTheScreenItsRulesAndTheValuesForThePlugin() throws Exception {
        File xml = File.createTempFile("preferences", ".xml");
        // The resource is copied to a temporary file because preferenceFromXmlFile takes a file
        // path.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugins/testbank/preferences.xml")) {
            Files.write(xml.toPath(), in.readAllBytes());
        }
        ZPPreferenceScreen screen = (ZPPreferenceScreen) ZPPreference.preferenceFromXmlFile(xml.getPath());
        // Keys come back in the order the XML declares them.
        assertEquals("[login, password, period, savings]", screen.getAllPreferences().keySet().toString());
        // Two of the four preferences are obligatory.
        assertEquals(2, screen.getObligatoryPreferences().size());
        // With false, only values that have been set are included, so nothing is set gives {};
        // with true, defaults come in as well: period as the string "30" and savings as true.
        assertEquals("{}", ZPPreferenceScreen.getPreferencesJson(screen, false).toString());
        assertEquals(new JSONObject().put("period", "30").put("savings", true).toString(),
                ZPPreferenceScreen.getPreferencesJson(screen, true).toString());
        ((ZPEditTextPreference) screen.getAllPreferences().get("login")).setText("demo");
        assertEquals("{\"login\":\"demo\"}", ZPPreferenceScreen.getPreferencesJson(screen, false).toString());

        // Truncated XML, a missing file and a null screen each give null rather than an exception.
        Files.write(xml.toPath(), "<PreferenceScreen><EditTextPreference".getBytes());
        assertNull(ZPPreference.preferenceFromXmlFile(xml.getPath()));
        assertNull(ZPPreference.preferenceFromXmlFile(xml.getPath() + ".missing"));
        assertNull(ZPPreferenceScreen.getPreferencesJson(null, true));
        xml.delete();
    }

    /**
     * Imports an account row with the given company, sync id list and archive flag for the
     * signed-in user, then reloads Profile so that lookups such as Profile.getAccount see it;
     * returns the new id.
     */
    private static String account(String title, String type, String syncId, long company, boolean archive) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", id).put("title", title).put("type", type)
                .put("instrument", 1).put("user", SignedIn.USER_ID).put("balance", "0").put("startBalance", "0")
                .put("company", company).put("syncID", syncId).put("archive", archive).put("inBalance", true)
                .put("changed", ZenDate.getUnixTimestamp()));
        Profile.reload();
        return id;
    }
}
