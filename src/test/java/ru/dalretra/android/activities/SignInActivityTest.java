/*
 * Robolectric tests that drive the sign-in screen as a user would, from the enter screen through
 * to the activity that follows. open clicks a mode button on the enter screen and starts whichever
 * activity that click launched. submit types into the inputs and taps sign-in, and dismiss closes
 * the latest dialog and runs pending main-looper work. Tests that start a server keep it in the
 * server field so the @After hook can hand it to SignedIn.stop. Server answers arrive after the
 * click returns, so every check that depends on them waits first with SignedIn.until.
 */
package ru.dalretra.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.controlaouth.SyncTest;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Set only by tests that start a server; whatever it holds, including null, is passed to
     * SignedIn.stop after each test.
     */
    private ApiServer server;

    @After
    public void stop() {
        SignedIn.stop(server);
    }

    /** The enter screen's button opens the sign-in screen in its mode. */
    static Activity open(int buttonId) {
        // Starts the app's first activity; the button id picks the mode, and the register and
        // login buttons are both used below.
        Activity enter = RunApp.start();
        enter.findViewById(buttonId).performClick();
        // The click only records an intent, and RunApp.start(intent) brings that activity up so
        // its views can be used.
        return RunApp.start(shadowOf(enter).getNextStartedActivity());
    }

    /** Types into the inputs as a user does (focus moves on) and taps the sign-in button. */
    static void submit(Activity signIn, String login, String password, String email) {
        SignedIn.type(signIn, R.id.login_input, login);
        SignedIn.type(signIn, R.id.password_input, password);
        // Null leaves the email input untouched, as the login tests and the first registration
        // attempts do.
        if (email != null)
            SignedIn.type(signIn, R.id.email_input, email);
        // open and submit are package-visible statics because WizardActivityTest reuses them to
        // register before reaching the wizard.
        signIn.findViewById(R.id.signin_button).performClick();
    }



    /** Closes the dialog as a user does; its dismiss listener runs. */
    static void dismiss() {
        ShadowDialog.getLatestDialog().dismiss();
        // Idling the main looper runs the work the dismiss posted, such as the dismiss listener,
        // before the test's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerShowsErrorsThenSyncsAndOpensTheWizard() throws Exception {
        server = SignedIn.onServer();
        // Logs out so that the sign-in screen is opened without a signed-in user.
        DalreTra.logout();
        Activity signIn = open(R.id.register_button);
        submit(signIn, "", "pw", null);
        // Asserted without SignedIn.until, so the empty-login message has to be on screen as soon
        // as the click returns, before any server answer.
        assertEquals(signIn.getString(R.string.addUser_enterLogin), SignedIn.dialogText());
        dismiss();
        submit(signIn, "User", "pw", null);
        // The user-exists answer comes from the server and arrives later, so the test waits for a
        // dialog to appear before reading it.
        SignedIn.until(() -> SignedIn.dialogText() != null);
        assertEquals(signIn.getString(R.string.error_userExists), SignedIn.dialogText());
        dismiss();

        // The third attempt supplies an email and succeeds; the screen finishes only after the
        // sync, so finishing is the signal to wait for.
        submit(signIn, "ann", "secret", "ann@example.org");
        SignedIn.until(signIn::isFinishing);
        assertEquals(WizardActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann", Profile.getUser().login);
        // The local account count equals the server's account rows for the new login, which shows
        // that the sync after registration pulled them.
        assertEquals(server.rows("ann", "account").length(), Profile.getAccounts().size());
    }

    @Test
    public void logInRejectsAWrongPasswordThenSyncsAndOpensTheMainScreen() throws Exception {
        server = SignedIn.onServer();
        // The profile's first account stands in as the transaction's account; the transaction is
        // put on the server before logout, so only the sync after login can bring it in.
        String cash = Profile.getAccounts().keySet().iterator().next();
        JSONObject t1 = SyncTest.transaction(cash);
        server.put("user", "transaction", t1);
        DalreTra.logout();
        Activity signIn = open(R.id.login_button);
        submit(signIn, "user", "wrong", null);
        SignedIn.until(() -> SignedIn.dialogText() != null);
        assertEquals(signIn.getString(R.string.error_wrongAuth), SignedIn.dialogText());
        dismiss();
        // A rejected password must leave no access token stored.
        assertNull(OAuthUtils.getAccessToken());

        submit(signIn, "user", "secret", null);
        SignedIn.until(signIn::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // Exactly one local row with t1's id shows that the sync after login pulled the server's
        // transaction.
        assertEquals(1, ObjectTable.search(Transaction.class, "id = ?", new String[]{t1.getString("id")}).size());
    }

    @Test
    public void aDroppedConnectionEndsInTheBadConnectionMessage() {
        server = ApiServer.start();
        DalreTra.getSettings().edit().putString(DalreTraAPI.SERVER_URL_KEY, server.url()).commit();
        // The settings still point at this URL after the server stops, so the login request
        // reaches an address where nothing listens.
        server.stop();
        Activity signIn = open(R.id.login_button);
        submit(signIn, "user", "secret", null);
        SignedIn.until(() -> SignedIn.dialogText() != null);
        assertEquals(signIn.getString(R.string.error_badConnection), SignedIn.dialogText());
    }

    @Test
    public void theGoogleButtonEndsInTheCodesOwnFailureMessage() {
        Activity enter = RunApp.start();
        // The test starts no server, and the failure this button ends in is the general error
        // message.
        enter.findViewById(R.id.parse_button).performClick();
        SignedIn.until(() -> SignedIn.dialogText() != null);
        assertEquals(enter.getString(R.string.error_common), SignedIn.dialogText());
        dismiss();
        // After the dialog is closed the button is enabled again, so the user can try once more.
        assertTrue(enter.findViewById(R.id.parse_button).isEnabled());
    }

    @Test
    public void theSignInScreensPasswordToggleLinksAndWebPage() {
        Activity signIn = open(R.id.login_button);
        EditText password = signIn.findViewById(R.id.password_input);
        signIn.findViewById(R.id.show_password_button).performClick();
        // The first tap removes the transformation so the password shows as plain text; the second
        // tap restores PasswordTransformationMethod.
        assertNull(password.getTransformationMethod());
        signIn.findViewById(R.id.show_password_button).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        signIn.findViewById(R.id.chat_label).performClick();
        // A one-element array lets the lambda store the intent it polls for, since a lambda cannot
        // assign a local variable.
        Intent[] chat = {null};
        SignedIn.until(() -> (chat[0] = shadowOf(signIn).getNextStartedActivity()) != null);
        assertEquals("com.helpshift.support.activities.ParentActivity", chat[0].getComponent().getClassName());

        // Takes the first ClickableSpan in the question label's text, clicks it, then clicks the
        // positive button of the dialog it opens.
        TextView question = signIn.findViewById(R.id.signin_question_label);
        ((Spanned) question.getText()).getSpans(0, question.length(), ClickableSpan.class)[0].onClick(question);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work run, so the started web activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity web = RunApp.start(shadowOf(signIn).getNextStartedActivity());
        assertEquals(WebViewActivity.class, web.getClass());
        Toolbar toolbar = web.findViewById(R.id.toolbar);
        assertEquals(signIn.getString(R.string.enter_passwordRestoring), toolbar.getTitle().toString());
        // The WebView is the first child of the content frame, and the shadow remembers the last
        // URL it was asked to load.
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals("https://budget-app.example/", shadowOf(page).getLastLoadedUrl());
        // Clicks every ImageButton among the toolbar's children; the assertions that follow show
        // that one of them closes the page with RESULT_CANCELED.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
    }
}
