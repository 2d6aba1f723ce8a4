/*
 * Runs the real activity under Robolectric against an in-process HTTP server that imitates the
 * portal, so requests travel over real sockets. Background work runs inline and the main looper is
 * idled after each action, so every round trip finishes before the next assertion. The server
 * refuses any request without a session cookie, and only a login with the right pair sets one;
 * each test therefore starts at the login dialog, logs in through it, and checks what the
 * dashboard and the screens it opens show.
 */
package com.dalviro.customerportalapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.task.HttpTask;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity and its dashboard against a portal served by this test. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    /**
     * Login's currentAccount for a prepay account with no other flags.
     */
    private static final String PREPAY = "{\"prepay\":true}";
    /** Answers by path, as "code body"; accounts/... paths need the login's session cookie. */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Paths in arrival order, kept across repeated opens within one test, so a check can prove a
     * route was never asked for.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private Activity activity;

    @Before
    public void startPortal() throws IOException {
        // Background work runs on the calling thread, but the result is still posted to the main
        // looper, which is why each action is followed by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resets the static User so no test starts with a previous test's login.
        User.setInstance(new User());
        // Port 0 lets the system pick a free port, read back in start().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped so paths match keys such as accounts/1001/home-state.
            String path = exchange.getRequestURI().getPath().substring(1);
            // Read on every request so the login branch can compare the exact form body.
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path);
            // Without a Cookie header every path gets 401, which is what sends the dashboard to
            // its login dialog; with one, a path missing from answers gets 404.
            String answer = exchange.getRequestHeaders().containsKey("Cookie") ? answers.getOrDefault(path, "404 No such file") : "401 Log in first";
            // Only the exact encoded pair used by open() succeeds and receives the session cookie;
            // any other login gets 401 whether or not a cookie came with it.
            if (path.equals("login") && form.equals("username=ann&password=pw")) {
                answer = answers.get(path);
                exchange.getResponseHeaders().add("Set-Cookie", "session=1");
            } else if (path.equals("login")) {
                answer = "401 Wrong user or password";
            }
            // Answers are "code body": "503 Portal down" sends status 503 with body "Portal down".
            byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    /** Starts MainActivity for an account, with the portal's config and answers (route, answer, ...). */
    private void start(String account, String config, String... routeAnswers) {
        // The login answer carries account name 1001, which the route keys below use, plus the
        // account flags and the config block that onLogin stores.
        answers.put("login", "200 {\"accountName\":\"1001\",\"currentAccount\":" + account + ",\"config\":" + config + "}");
        // routeAnswers must come in route, answer pairs; earlier entries remain, so a later open
        // in the same test can pass no routes and reuse them.
        for (int i = 0; i < routeAnswers.length; i += 2) {
            answers.put("accounts/1001/" + routeAnswers[i], routeAnswers[i + 1]);
        }
        // MainActivity.onCreate points HttpTask at its own portal_url; reconfiguring after create
        // and before start sends the dashboard's requests to this server, with a fresh cookie
        // store so every start needs a new login.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        HttpTask.configure("http://localhost:" + server.getAddress().getPort() + "/", new CookieManager());
        activity = controller.start().resume().visible().get();
        // Lets the first, cookie-less request fail with 401 so the login dialog is open when the
        // caller continues.
        idle();
    }

    /**
     * Each call builds a new activity and logs in again, so one test can compare several
     * configurations.
     */
    private void open(String account, String config, String... routeAnswers) {
        start(account, config, routeAnswers);
        login("ann", "pw");
    }

    /** Logs in through the open login dialog. */
    static void login(String username, String password) {
        // The newest dialog, which must be the login dialog opened by the last 401.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_username)).setText(username);
        ((TextView) dialog.findViewById(R.id.et_password)).setText(password);
        // The click posts the login; idle lets it and the reload it triggers both finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        // Advances the main looper's clock by five seconds, running everything posted in that
        // window, including the listener calls of finished tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Intent click(int id) {
        view(id).performClick();
        idle();
        // The intent of the activity the click started, or null when none was, as when the
        // payment-state request fails.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts a screen with the intent the dashboard built, and returns its one view. */
    private View startScreen(Class<? extends Activity> type, Intent intent) {
        // setup runs create through resume, so the screen's own request has already been sent;
        // idle delivers its answer.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        // These screens set a single view as content, so it is the content frame's first child.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void logsInAfterA401() {
        start("{}", "{\"outageApiEnabled\":false,\"prepayLinkText\":\"Pay ahead\"}", "home-state", "200 {\"accountAmountDue\":12}");
        // Before login the account name is empty, so the route has an empty segment between the
        // slashes.
        assertEquals("accounts//home-state", requests.get(0));
        // A wrong password gets the server's 401; onLogin shows it as a toast and opens a fresh
        // login dialog.
        login("ann", "wrong");
        assertEquals("401 Wrong user or password", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        login("ann", "pw");
        // The cookie from the good login lets home-state through; 12 shows as "12.00".
        assertEquals("12.00", text(R.id.tv_balance));
        // A default of true proves that false was stored as a boolean.
        assertFalse(activity.getSharedPreferences("config", 0).getBoolean("outageApiEnabled", true));
        assertEquals("Pay ahead", activity.getSharedPreferences("config", 0).getString("prepayLinkText", null));
    }

    @Test
    public void showsHomeState() {
        open("{\"eft\":true}", "{}", "home-state", "200 {\"accountAmountDue\":1234.5,\"dueDate\":\"Jan 5, 2027\",\"budgetType\":\"EVEN_PAY\","
                + "\"depositBalance\":150,\"processingPaymentTotal\":20,\"statementBalance\":1254.5}");
        // The balance has no currency symbol while other amounts do: 1234.5 shows as "1,234.50"
        // and 1254.5 as "$1,254.50".
        assertEquals("1,234.50", text(R.id.tv_balance));
        assertEquals("Current balance", text(R.id.tv_current_balance_title));
        assertEquals("Jan 5, 2027", text(R.id.tv_payment_due_date));
        assertEquals("$1,254.50", text(R.id.tv_statement_balance));
        assertEquals("On Even Pay", text(R.id.tv_on_budget));
        assertEquals(View.VISIBLE, view(R.id.tv_on_eft).getVisibility());
        assertEquals("$150.00", text(R.id.tv_deposit_balance_amount));
        assertEquals("$20.00 in pending payments", text(R.id.tv_pending_payments));
        assertEquals(View.GONE, view(R.id.card_past_due).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.card_actions).getVisibility());
    }

    @Test
    public void showsOutageCard() {
        open("{}", "{\"outageApiEnabled\":true}", "home-state", "200 {}", "outage-status", "200 {\"status\":\"HAS_OUTAGE\"}");
        // With outageApiEnabled the dashboard also asks outage-status, and HAS_OUTAGE shows the
        // card.
        assertEquals(View.VISIBLE, view(R.id.card_outage_status).getVisibility());
        assertEquals("Outage detected in your area", text(R.id.tv_outage_status));
    }

    @Test
    public void autopayButtonOpensEnrollment() {
        open("{}", "{}", "home-state", "200 {}", "autopay", "200 {\"autopaySource\":\"BANK_ACCOUNT\"}");
        assertEquals(View.VISIBLE, view(R.id.btn_autopay).getVisibility());
        // Robolectric records the started intent without launching it, so the test runs that
        // screen itself.
        Intent intent = click(R.id.btn_autopay);
        assertEquals("BANK_ACCOUNT", ((TextView) startScreen(ManageAutopayActivity.class, intent)).getText().toString());
    }

    @Test
    public void makePaymentOpensTheForm() {
        open("{}", "{}", "home-state", "200 {}", "payment-state", "500 Payments are down");
        // The 500 answer starts no activity, and its body becomes the toast's message.
        assertEquals(null, click(R.id.btn_make_payment));
        assertEquals("500 Payments are down", ShadowToast.getTextOfLatestToast());
        // Replacing the answer lets the same button succeed; the form's HTML travels in the intent
        // extra.
        answers.put("accounts/1001/payment-state", "200 <form>Pay</form>");
        Intent intent = click(R.id.btn_make_payment);
        assertEquals("<form>Pay</form>", intent.getStringExtra("paymentState"));
        assertEquals("<form>Pay</form>", shadowOf((WebView) startScreen(PaymentActivity.class, intent)).getLastLoadData().data);
    }

    @Test
    public void statementDetailShowsTheAmountAndOpensTheFile() {
        // Once the detail answer arrives, the dashboard shows its 82.5 instead of the home state's
        // statementBalance of 80.
        open("{}", "{}", "home-state", "200 {\"statementFile\":\"2026-11\",\"statementBalance\":80}", "statements/2026-11", "200 {\"statementAmount\":82.5}");
        assertEquals("$82.50", text(R.id.tv_statement_balance));
        Intent intent = click(R.id.btn_view_details);
        assertEquals("2026-11", intent.getStringExtra("statementFile"));
        assertEquals("2026-11\n$82.50", ((TextView) startScreen(StatementDetailActivity.class, intent)).getText().toString());
        // With the route gone, the logged-in request gets 404, whose body becomes the toast text
        // through HttpResponse.
        answers.remove("accounts/1001/statements/2026-11");
        startScreen(StatementDetailActivity.class, intent);
        assertEquals("404 No such file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkOpensTheBrowser() {
        open("{}", "{\"secondLinkUrl\":\"https://help.example/\",\"secondLinkText\":\"Help\"}", "home-state", "200 {}");
        assertEquals(View.VISIBLE, view(R.id.card_links).getVisibility());
        // Only the second link is configured, so the prepay link stays hidden while the links card
        // shows.
        assertEquals(View.GONE, view(R.id.tv_prepay_link).getVisibility());
        assertEquals("Help", text(R.id.tv_second_link));
        Intent intent = click(R.id.tv_second_link);
        // The link opens a view intent carrying the configured URL.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://help.example/", intent.getDataString());
    }

    @Test
    public void serverErrorOffersARetryThatReloads() {
        open("{}", "{}", "home-state", "503 Portal down");
        // The 503 gives a toast and the retry dialog.
        assertEquals("503 Portal down", ShadowToast.getTextOfLatestToast());
        answers.put("accounts/1001/home-state", "200 {\"accountAmountDue\":5}");
        // Retry runs getData again, now against the new answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5.00", text(R.id.tv_balance));
    }

    @Test
    public void prepayBalanceSignFollowsPrepayCreditAsNegative() {
        open(PREPAY, "{}", "home-state", "200 {\"accountAmountDue\":-25}");
        // For a prepay account the -25 credit shows as "25.00" under the prepay title.
        assertEquals("25.00", text(R.id.tv_balance));
        assertEquals("Current prepay balance", text(R.id.tv_current_balance_title));
        // The second open reuses the stored home-state answer; prepayCreditAsNegative keeps the
        // minus sign.
        open(PREPAY, "{\"prepayCreditAsNegative\":true}");
        assertEquals("-25.00", text(R.id.tv_balance));
    }

    @Test
    public void dueDateIsInWorkThenSpaDateThenNoneWithoutBalance() {
        // Left without its closing brace so each case appends its own ending.
        String home = "200 {\"accountAmountDue\":10,\"dueDate\":\"Jan 5, 2027\",\"accountStatus\":{\"dueDate\":\"Feb 1, 2027\"}";
        // inWork takes precedence over both dates; without it, useSpaDueDate picks the
        // accountStatus due date over the top-level one.
        open("{}", "{\"useSpaDueDate\":true}", "home-state", home + ",\"inWork\":true}");
        assertEquals("Your bill is being prepared", text(R.id.tv_payment_due_date));
        open("{}", "{\"useSpaDueDate\":true}", "home-state", home + "}");
        assertEquals("Feb 1, 2027", text(R.id.tv_payment_due_date));
        // A prepay account given the same answer without useSpaDueDate shows no payment due.
        open(PREPAY, "{}");
        assertEquals("No payment due", text(R.id.tv_payment_due_date));
    }

    @Test
    public void creditForRegularAccountsWarningForPrepayOwing() {
        // For a regular account a negative amount is a credit.
        open("{}", "{}", "home-state", "200 {\"accountAmountDue\":-10}");
        assertEquals(View.VISIBLE, view(R.id.tv_credit_balance).getVisibility());
        assertEquals("You have a credit on your account", text(R.id.tv_credit_balance));
        // For prepay a positive amount gets the below-zero warning, and a negative one hides the
        // line while keeping its space.
        open(PREPAY, "{}", "home-state", "200 {\"accountAmountDue\":30}");
        assertEquals("Your prepay balance is below zero. Make a payment to keep your service on.", text(R.id.tv_credit_balance));
        open(PREPAY, "{}", "home-state", "200 {\"accountAmountDue\":-30}");
        assertEquals(View.INVISIBLE, view(R.id.tv_credit_balance).getVisibility());
    }

    @Test
    public void scheduledPaymentsUseThePlural() {
        // One payment gets the singular text with its date, two get the count and total, and none
        // gets the empty-state text.
        open("{}", "{}", "home-state", "200 {\"scheduledPaymentCount\":1,\"scheduledPaymentTotal\":50,\"scheduledPaymentDate\":\"Dec 20, 2026\"}");
        assertEquals("A payment of $50.00 is scheduled for Dec 20, 2026", text(R.id.tv_scheduled_payments));
        open("{}", "{}", "home-state", "200 {\"scheduledPaymentCount\":2,\"scheduledPaymentTotal\":90}");
        assertEquals("2 payments totaling $90.00 are scheduled", text(R.id.tv_scheduled_payments));
        open("{}", "{}", "home-state", "200 {}");
        assertEquals("No payments scheduled", text(R.id.tv_scheduled_payments));
    }

    @Test
    public void pastDueThenDisconnectThenNonpayWithReconnectFee() {
        // The past-due card needs showAccountStatus in config as well as showPastDue in the
        // answer.
        open("{}", "{\"showAccountStatus\":true}", "home-state", "200 {\"showPastDue\":true,\"pastDue\":40}");
        assertEquals(View.VISIBLE, view(R.id.card_past_due).getVisibility());
        assertEquals("Past due: $40.00", text(R.id.tv_past_due_balance));
        // Left open so each case adds its own account status fields.
        String status = "200 {\"processingPaymentTotal\":60,\"accountStatus\":{\"reconnectionAmount\":100,\"reconnectionFee\":25,";
        open("{}", "{\"showAccountStatus\":true}", "home-state", status + "\"disconnectDate\":\"Jan 02, 2020\"}}");
        assertEquals("Disconnection date passed", text(R.id.tv_past_due_title));
        assertEquals("Disconnect date: Jan 02, 2020", text(R.id.tv_disconnect_date));
        assertEquals("Reconnection fee: $25.00", text(R.id.tv_reconnect_fee));
        open(PREPAY, "{\"showAccountStatus\":true}", "home-state", status + "\"accountStatus\":\"DISCONNECT_NONPAY\",\"prepayBalance\":-70,\"minPrepayBalance\":20}}");
        assertEquals("Disconnected for non-payment", text(R.id.tv_past_due_title));
        // The stated balance of -10 is the prepayBalance of -70 plus the 60 in pending payments.
        assertEquals("Your prepay balance of $-10.00 is below the minimum of $20.00. Pay $100.00 to reconnect.", text(R.id.tv_disconnect_warning));
        assertEquals(View.GONE, view(R.id.tv_disconnect_date).getVisibility());
        assertEquals("Reconnection fee: $25.00", text(R.id.tv_reconnect_fee));
        // Pending payments of 100 cover the reconnection amount of 100, and the card is hidden.
        open("{}", "{\"showAccountStatus\":true}", "home-state", "200 {\"processingPaymentTotal\":100,\"accountStatus\":{\"reconnectionAmount\":100,\"disconnectDate\":\"Jan 02, 2020\"}}");
        assertEquals(View.GONE, view(R.id.card_past_due).getVisibility());
    }

    @Test
    public void accountCardHiddenForPlainPrepay() {
        // A prepay account with nothing else to show hides the account card; a deposit balance
        // brings it back.
        open(PREPAY, "{}", "home-state", "200 {}");
        assertEquals(View.GONE, view(R.id.card_account_summary).getVisibility());
        open(PREPAY, "{}", "home-state", "200 {\"depositBalance\":10}");
        assertEquals(View.VISIBLE, view(R.id.card_account_summary).getVisibility());
    }

    @Test
    public void autopayAskedOnlyWhenPaymentsEnabledForRegularAccounts() {
        String autopay = "200 {\"autopaySource\":\"CARD\"}";
        // requests accumulates across opens, so the checks below also prove that this eft
        // account's open never asked for autopay.
        open("{\"eft\":true}", "{}", "home-state", "200 {}", "autopay", autopay);
        open("{\"externalPrepay\":true}", "{}");
        assertFalse(requests.contains("accounts/1001/autopay"));
        assertEquals(View.GONE, view(R.id.btn_autopay).getVisibility());
        // With sitePaymentsEnabled false both payment buttons are hidden and autopay is not
        // requested.
        open("{}", "{\"sitePaymentsEnabled\":false}");
        assertFalse(requests.contains("accounts/1001/autopay"));
        assertEquals(View.GONE, view(R.id.btn_make_payment).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_autopay).getVisibility());
    }
}
