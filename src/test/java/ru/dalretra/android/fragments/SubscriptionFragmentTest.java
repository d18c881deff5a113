/*
 * Robolectric tests of how the subscription state shows in the drawer header and of the paywall
 * popup. `setUp` starts a new process and loads the billing stub with a monthly product (149 RUB)
 * and a yearly product (990 RUB). `tearDown` empties the stub so that later tests see no products.
 * Each test sets the profile's timestamp: a day in the past (overdue), 30 days ahead (trial), or
 * null. The test then checks the header, the pro sections and the paywall. `menuRow` and `paywall`
 * read the drawer rows and look for the popup inside a section.
 */
package ru.dalretra.android.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.ShellSteps;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {
    /**
     * Seconds in a day (86400), because ZenDate.getUnixTimestamp counts seconds.
     */
    private static final long DAY = 24 * 3600L;

    @Before
    public void setUp() throws Exception {
        ShellSteps.newProcess();
        InAppBillingService.setProducts(
                "{\"productId\":\"SubscriptionR1Months\",\"type\":\"subs\",\"price\":\"149 RUB\",\"price_amount_micros\":149000000,\"price_currency_code\":\"RUB\",\"title\":\"One month (DalreTra)\"}",
                "{\"productId\":\"SubscriptionR1Years\",\"type\":\"subs\",\"price\":\"990 RUB\",\"price_amount_micros\":990000000,\"price_currency_code\":\"RUB\",\"title\":\"One year (DalreTra)\"}");
    }

    @After
    public void tearDown() {
        InAppBillingService.setProducts();
    }

    public static View menuRow(MainActivity activity, int row) {
        ListView menu = activity.findViewById(R.id.menu_list_view);
        // getView with no view to reuse builds a new row from the adapter, so the row reflects the
        // state at the time of the call rather than the row on screen.
        return menu.getAdapter().getView(row, null, menu);
    }

    /** The paywall over a screen: the subscription popup inside it. */
    private static SubscriptionFragment paywall(Fragment screen) {
        // Returns the first SubscriptionFragment among the screen's child fragments. Null means
        // the screen has no paywall.
        for (Fragment child : screen.getChildFragmentManager().getFragments()) {
            if (child instanceof SubscriptionFragment) {
                return (SubscriptionFragment) child;
            }
        }
        return null;
    }

    @Test
    public void thePaidTimeOverTheHeaderSellsTheStoresProductsAndAPurchaseGetsTheStoresUnpaidAnswer() throws Exception {
        // A timestamp a day in the past means the time is overdue: the trial text is hidden and
        // the subscription block is shown.
        SignedIn.profile(ZenDate.getUnixTimestamp() - DAY);
        MainActivity activity = ShellSteps.launch().get();
        View header = menuRow(activity, 0);
        assertEquals(View.GONE, header.findViewById(R.id.trial_period_text).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.subscription_layout).getVisibility());
        // Its info button opens the help centre's article on the subscription.
        ShellSteps.started(activity);
        header.findViewById(R.id.info_button).performClick();
        ShellSteps.until(() -> ShellSteps.started(activity).contains("com.helpshift.support.activities.ParentActivity"));
        // Overdue: the pro sections (categories) turn grey with their badge, the others stay as they are.
        View categories = menuRow(activity, 7);
        assertEquals(View.VISIBLE, categories.findViewById(R.id.image).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.gray_light), ((TextView) categories.findViewById(R.id.lable)).getCurrentTextColor());
        assertEquals(View.GONE, menuRow(activity, 6).findViewById(R.id.image).getVisibility());

        header.findViewById(R.id.subscribe_button).performClick();
        // Waits for the yearly product's monthly price, 990 / 12 = 82.5, shown as 83, which means
        // the products have loaded.
        ShellSteps.until(() -> RunApp.describe(activity).contains("83 RUB / month"));
        String screen = RunApp.describe(activity);
        assertTrue(screen, screen.contains("149 RUB / month\n  One month\n  149 RUB"));
        assertTrue(screen, screen.contains("83 RUB / month\n  One year\n  990 RUB"));

        SubscriptionFragment subscription = (SubscriptionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.modal_frame);
        ListView products = (ListView) ((ViewGroup) subscription.getView()).getChildAt(0);
        // Position 1 of the popup's list is the monthly product, as the sku extra of the purchase
        // intent shows.
        ShellSteps.tap(products, 1);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InAppBillingService.ACTION_PURCHASE, store.intent.getAction());
        assertEquals("SubscriptionR1Months", store.intent.getStringExtra("sku"));
        // The store's purchase screen answers without a purchase.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        // A cancelled purchase shows no toast, leaves the profile unpaid and keeps the popup open.
        ShellSteps.idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(Profile.isPaid());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.modal_frame));

        // The close button removes the popup from modal_frame.
        subscription.getCloseButton().performClick();
        ShellSteps.idle(1000);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.modal_frame));
    }

    @Test
    public void theTrialShowsItsDaysAndThePaywallsHoldForTheUnpaid() throws Exception {
        // 30 days ahead means a trial: the header counts the days and hides the subscription
        // block. Categories keeps its badge but has a black label, and section 6 has no paywall.
        SignedIn.profile(ZenDate.getUnixTimestamp() + 30 * DAY);
        MainActivity activity = ShellSteps.launch().get();
        View header = menuRow(activity, 0);
        assertEquals("Trial: 30 days left", ((TextView) header.findViewById(R.id.trial_period_text)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.subscription_layout).getVisibility());
        View categories = menuRow(activity, 7);
        assertEquals(View.VISIBLE, categories.findViewById(R.id.image).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.black), ((TextView) categories.findViewById(R.id.lable)).getCurrentTextColor());
        assertNull(paywall(ShellSteps.open(activity, 6)));

        // With a null timestamp the profile is unpaid, and both sections 6 and 7 show a paywall
        // that has no close button.
        SignedIn.profile(null);
        activity = ShellSteps.launch().get();
        for (int section : new int[]{6, 7}) {
            SubscriptionFragment paywall = paywall(ShellSteps.open(activity, section));
            assertNotNull(paywall);
            assertEquals("no way around it", View.GONE, paywall.getCloseButton().getVisibility());
        }
    }
}
