/*
 * Tests of DalreTraAPI against an ApiServer: news fetching at start, a store purchase prolonging
 * the paid period, suggestions for imported operations, and how error answers map to exception
 * classes. The store is simulated through InAppBillingService.setProducts, and the purchase result
 * is delivered by hand to the activity that started the purchase. The failure helper runs one
 * request and returns the ApiException it ends in. The @After hook clears the store's products and
 * stops the server so that no state leaks into the next test.
 */
package ru.dalretra.android.controlaouth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.fragments.SubscriptionFragmentTest;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.SubscriptionManager;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private ApiServer server;

    @After
    public void stop() {
        // setProducts with no arguments leaves the store with no products for the next test.
        InAppBillingService.setProducts();
        SignedIn.stop(server);
    }

    @Test
    public void theMainScreenFetchesTheNewsDateAndSendsNoPushTokenWithoutPlayServices() throws Exception {
        server = SignedIn.onServer();
        // The news date is given in seconds; the app keeps it in settings in milliseconds, so
        // 1700000000 becomes 1700000000000.
        server.addNews(1700000000L);
        // The news check runs at most once a minute in a process; this start is a new process.
        Field checkTime = DalreTraAPI.class.getDeclaredField("mCheckTime");
        checkTime.setAccessible(true);
        // The field is static, so the target object is null; setting it to 0 makes the last check
        // look long past.
        checkTime.setLong(null, 0);

        RunApp.start();
        SignedIn.until(() -> DalreTra.getSettings().getLong("ZenNewsDate", 0) == 1700000000000L);
        assertTrue(server.paths().contains("/news/"));
        // No request reached /device/, so no push token was sent.
        assertFalse(server.paths().contains("/device/"));
    }

    @Test
    public void aPurchaseThroughTheStoreProlongsThePaidPeriodOnTheServer() throws Exception {
        server = SignedIn.onServer();
        MainActivity main = (MainActivity) RunApp.start();
        TextView header = SubscriptionFragmentTest.menuRow(main, 0).findViewById(R.id.trial_period_text);
        assertEquals("Trial: 14 days left", header.getText().toString());
        // price_amount_micros is the price times 1,000,000: 100000000 micros is 100 RUB.
        InAppBillingService.setProducts("{\"productId\":\"SubscriptionR1Months\",\"type\":\"subs\",\"price\":\"100 RUB\","
                + "\"price_amount_micros\":100000000,\"price_currency_code\":\"RUB\",\"title\":\"1 month\"}");
        ArrayList<SubscriptionManager.AvailableProduct> products = new ArrayList<>();
        // The product list arrives through the callback, so the test waits until the one product
        // has been added.
        SubscriptionManager.getAvailableProducts((result, list) -> products.addAll(list));
        SignedIn.until(() -> products.size() == 1);
        long trial = Profile.getUser().paidTill;
        // An array holder lets the purchase callback store the new paid-till time from inside the
        // lambda.
        Long[] paidTill = {null};
        SubscriptionManager.purchase(products.get(0), (result, product, till) -> paidTill[0] = till);

        // The purchase starts an activity for a result, and the test answers it itself as the
        // store would.
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        String receipt = new JSONObject().put("orderId", "GPA.1").put("packageName", main.getPackageName())
                .put("productId", "SubscriptionR1Months").put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", "token").toString();
        // Response code 0 and purchaseState 0 in the receipt mark a completed purchase, and the
        // signature extra is sent along with it.
        shadowOf(main).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", receipt).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        SignedIn.until(() -> paidTill[0] != null);
        // paidTill is in seconds, since it is multiplied by 1000 to make a Date below; 28 * 24 *
        // 3600 is 2419200, four weeks past the trial's end.
        assertTrue(paidTill[0] >= trial + 28 * 24 * 3600L);
        assertEquals(paidTill[0], Profile.getUser().paidTill);
        assertEquals((long) paidTill[0], server.rows("user", "user").getJSONObject(0).getLong("paidTill"));
        // The next sync brings the subscription: the menu leaves the trial, also after the app's own upload.
        SignedIn.nextSecond();
        assertEquals(null, SignedIn.sync());
        header = SubscriptionFragmentTest.menuRow(main, 0).findViewById(R.id.trial_period_text);
        // The day count is computed from the same paidTill the app shows, so the expected text
        // does not depend on the current date.
        long days = ZenDate.getIntervalInDays(new Date(), new Date(paidTill[0] * 1000));
        assertEquals("Subscription: " + days + " days left", header.getText().toString());
        // Row 7 of the menu hides its image once the subscription is active.
        assertEquals(View.GONE, SubscriptionFragmentTest.menuRow(main, 7).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void suggestionsForImportedOperationsComeFromTheUsersEarlierOnes() throws Exception {
        server = SignedIn.onServer();
        String cash = Profile.getAccounts().keySet().iterator().next();
        // The user's earlier operation has payee "Coffee House", the tag "cafe" and merchant m1 on
        // the cash account.
        server.put("user", "transaction", SyncTest.transaction(cash).put("payee", "Coffee House")
                .put("tag", new JSONArray().put("cafe")).put("merchant", "m1"));
        Transaction imported = new Transaction();
        imported.id = UUID.randomUUID().toString();
        // Written in lower case: the suggestion below still picks up the earlier operation's tag
        // and merchant.
        imported.payee = "coffee house";
        imported.outcome = new BigDecimal(300);
        imported.outcomeAccount = cash;
        imported.outcomeBankID = "b1";

        JSONObject suggestion = DalreTraAPI.suggest(imported);
        // The suggestion keeps the imported operation's id, so it can be matched back to the
        // operation it was made for.
        assertEquals(imported.id, suggestion.getString("id"));
        assertEquals(cash, suggestion.getString("outcomeAccount"));
        assertEquals("cafe", suggestion.getJSONArray("tag").getString(0));
        assertEquals("m1", suggestion.getString("merchant"));
    }

    /** The exception a request ends in (null when it succeeds). */
    private static DalreTraAPI.ApiException failure(String path, Object body, boolean parseFirst) {
        try {
            // getJson reads the answer as JSON, while getResponse only opens it and closes it at
            // once; the 401 case uses the latter because its body is plain text.
            if (parseFirst)
                DalreTraAPI.getJson(path, body);
            else
                DalreTraAPI.getResponse(path, body).close();
            return null;
        } catch (Exception e) {
            // Any other exception fails the cast with ClassCastException, which fails the test.
            return (DalreTraAPI.ApiException) e;
        }
    }

    @Test
    public void theServersErrorAnswersBecomeTheApisExceptions() throws Exception {
        server = SignedIn.onServer();
        // Answers with the status and body it is sent, as a failing server would.
        server.handle("/fail/", exchange -> {
            JSONObject request;
            try {
                request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            } catch (JSONException x) {
                // The JSONException is wrapped so that it leaves the handler as an IOException.
                throw new IOException(x);
            }
            byte[] answer = request.optString("body").getBytes("UTF-8");
            // The status and the body text are both taken from the request, so each call below
            // picks the answer it gets back.
            exchange.sendResponseHeaders(request.optInt("status"), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // This object is modified by the later puts and reused, so each call inherits the changes
        // made before it.
        JSONObject login = new JSONObject().put("grant_type", "password").put("username", "user").put("password", "x");
        DalreTraAPI.ApiException e = failure("/oauth2/token/", login, true);
        assertTrue(e instanceof DalreTraAPI.AuthorizationException);
        assertEquals("invalid_grant", e.code);
        assertEquals(400, e.status);
        // With grant_type already changed to registration, a blank username gives a
        // ValidationException.
        assertTrue(failure("/oauth2/token/", login.put("grant_type", "registration").put("username", " "), true)
                instanceof DalreTraAPI.ValidationException);
        // A registration with "USER", which differs from the existing "user" only in case, is
        // answered with userExists.
        assertEquals("userExists", failure("/oauth2/token/", login.put("username", "USER"), true).code);
        assertEquals("not_found", failure("/v8/nothing/", null, true).code);
        // The unknown path gives the base ApiException class, not a subclass.
        assertEquals(DalreTraAPI.ApiException.class, failure("/v8/nothing/", null, true).getClass());

        e = failure("/fail/", new JSONObject().put("status", 500).put("body", "{\"error\":{\"code\":\"Server_Error\",\"message\":\"m\"}}"), true);
        assertTrue(e instanceof DalreTraAPI.ServerException);
        // body here is the inner error object, since message is read from it directly.
        assertEquals("m", e.body.getString("message"));
        assertTrue(failure("/fail/", new JSONObject().put("status", 413).put("body", "{\"error\":\"userExists\"}"), true)
                instanceof DalreTraAPI.ValidationException);
        assertTrue(failure("/fail/", new JSONObject().put("status", 401).put("body", "Unauthorized"), false)
                instanceof DalreTraAPI.AuthorizationException);
        e = failure("/fail/", new JSONObject().put("status", 503).put("body", "{}"), true);
        assertEquals(DalreTraAPI.ApiException.class, e.getClass());
        assertEquals(null, e.code);
        // Status 299 counts as success even though the body has an error field, so no exception is
        // thrown.
        assertEquals(null, failure("/fail/", new JSONObject().put("status", 299).put("body", "{\"error\":\"x\"}"), true));

        OAuthUtils.setAccessToken(null);
        // With no access token stored, a request to /v8/diff/ fails with status 401.
        assertEquals(401, failure("/v8/diff/", new JSONObject(), true).status);
    }
}
