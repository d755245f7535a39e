/*
 * Drives MainActivityTabs under Robolectric against a QueueServer that is started on port 8081
 * before each test and stopped after it. Each test signs in by granting the phone-state permission
 * by hand. It then idles the main looper in real time until network answers arrive, and checks
 * toasts, tab pages, dialogs and the server's own record of queue positions. The looper clock
 * moves only through idleFor, which makes delayed work such as resends and status refreshes due.
 */
package com.soldavo.ori.general;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import queueserver.QueueServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {

    /**
     * signInWithoutServerSaysNoConnectionAndTriesAgain replaces this with a restarted server, so
     * stopServer stops whichever one is current.
     */
    private QueueServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps sign-in state in static fields, which outlive each activity in the same
        // JVM, so they are cleared here and every test starts signed out.
        MainActivityTabs.LOGGED = false;
        MainActivityTabs.user_id = "";
        MainActivityTabs.user_request_token = "";
        // A new server per test starts with no users, tokens or queues, so the queue positions
        // asserted below start from nothing.
        server = QueueServer.start(8081);
    }

    /**
     * Requests sent near the end of a test may still be in flight; their results run on the main
     * looper before the port closes, so they do not fail against a stopped server or land in a
     * later test.
     */
    @After
    public void stopServer() throws Exception {
        letAnswersArrive(); // while their activity lives
        server.stop();
    }

    @Test
    public void startAsksForPhoneStateAndEndsWhenRefused() {
        // setup() runs create, start and resume, so the activity has already asked for
        // READ_PHONE_STATE before any answer is given.
        ActivityController<MainActivityTabs> controller = Robolectric.buildActivity(MainActivityTabs.class).setup();
        controller.recreate(); // turned before the user answers: the old screen ends before any sign-in
        MainActivityTabs main = controller.get();

        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(main.findViewById(R.id.sliding_tabs));
        // Before sign-in the tab layout already exists but the pager has no pages.
        assertEquals(0, main.viewPager.getAdapter().getCount());
        assertArrayEquals(new String[]{READ_PHONE_STATE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // The result is delivered by hand because Robolectric shows no system dialog;
        // ShadowProcess records the kill instead of ending the test JVM.
        main.onRequestPermissionsResult(MainActivityTabs.MY_PERMISSIONS_READ_PHONE_STATE,
                new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void signInRegistersANewNumber() throws Exception {
        MainActivityTabs main = signIn("0501000001");

        assertEquals("0501000001", MainActivityTabs.user_id);
        assertEquals(main.getString(R.string.queue_few_more_moments), ShadowToast.getTextOfLatestToast());
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.cashier), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.finish), tabs.getTabAt(1).getText());
        assertEquals(main.getString(R.string.order_queue), tabs.getTabAt(2).getText());
        // Index 2 is the third tab, the order queue, which is the page shown after sign-in.
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    @Test
    public void unknownLineOneNumberSignsInUnderTheDeviceId() throws Exception {
        // A line-one number made of question marks is not used as the id, so the device id set in
        // grantPhoneState becomes the user id.
        signIn("???????");
        assertEquals(DEVICE_ID, MainActivityTabs.user_id);
    }

    @Test
    public void signInWithoutServerSaysNoConnectionAndTriesAgain() throws Exception {
        // With the server stopped, the sign-in request cannot connect.
        server.stop();
        MainActivityTabs main = grantPhoneState("0501000002");
        long start = System.nanoTime();
        // The thread count is sampled here so the resends below can be checked for request threads
        // left running.
        int threads = Thread.activeCount();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The failure toast must appear within 5 seconds of wall time, which shows the request did
        // not hold up the main looper while trying the closed port.
        assertTrue("the screen froze", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        assertEquals(main.getString(R.string.queue_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivityTabs.LOGGED);

        server = QueueServer.start(8081);
        // Moving the Robolectric clock by 5 seconds makes any resend posted with a delay due; the
        // sign-in then succeeds against the restarted server.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitFor(() -> MainActivityTabs.LOGGED);
        assertTrue("request threads piled up", Thread.activeCount() < threads + 5);
    }

    @Test
    public void exitAsksFirstAndEndsOnlyOnYes() throws Exception {
        MainActivityTabs main = signIn("0501000003");
        // Page 1 is the finish page, whose layout holds button_exit; idling lets the pager settle
        // before the click.
        main.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.button_exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.byebye_msg_exit), shadowOf(dialog).getMessage());
        assertEquals(main.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Answering no must only close the dialog: the process lives on and the pager stays on
        // page 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(dialog.isShowing());
        assertEquals(1, main.viewPager.getCurrentItem());

        // The back key asks the same question, and answering yes kills the process.
        main.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void orderQueuePutsTheUserInEachQueueOnce() throws Exception {
        MainActivityTabs main = signIn("0501000004");
        int threads = Thread.activeCount();
        // The real token is set aside and replaced by one the server never issued, so the server
        // answers the first order with 401, which the app reports as no connection.
        String token = MainActivityTabs.user_request_token;
        MainActivityTabs.user_request_token = "expired";
        click(main, R.id.btn_butcher_queue, R.string.queue_no_internet_connection);
        // Half a second of real time passes with the clock held still, so a single toast shows
        // that the failed order is not resent without a delay.
        letAnswersArrive();
        assertEquals("resent at once", 1, ShadowToast.shownToastCount());
        MainActivityTabs.user_request_token = token;
        // With the token restored, moving the clock 5 seconds lets the delayed resend go out and
        // succeed.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.queue_added_to_butcher_queue)));

        // A second butcher click finds the user already queued, and the server does not add the
        // user again.
        click(main, R.id.btn_butcher_queue, R.string.already_on_queue_to_butcher);
        click(main, R.id.btn_dairy_queue, R.string.queue_added_to_diary_queue);
        click(main, R.id.btn_bakery_queue, R.string.queue_added_to_bakery_queue);
        main.viewPager.setCurrentItem(1);
        // Finishing on page 1 puts the user in the primary queue and moves the pager to page 0,
        // the cashier page.
        click(main, R.id.button_im_done, R.string.queue_added_to_primary_queue);

        assertEquals(0, main.viewPager.getCurrentItem());
        // The user is alone in every queue, so the server should report position 0, the head, in
        // each.
        JSONObject positions = positions("0501000004");
        for (String queue : new String[]{"butcher", "diary", "bakery", "primary"}) {
            assertEquals(queue, 0, positions.getInt(queue + "Position"));
        }
        assertTrue("request threads piled up", Thread.activeCount() < threads + 5);
    }

    @Test
    public void leaveQueueWaitsBehindAnotherShopperAndProceedsAtTheHead() throws Exception {
        MainActivityTabs main = signIn("0501000005");
        // The other shopper joins butcher first, so the user lands behind it at position 1.
        String other = otherShopper("0509000005", "butcher");
        click(main, R.id.btn_butcher_queue, R.string.queue_added_to_butcher_queue);

        // The user is not at the head, so the switch gets "please wait" and the user keeps
        // position 1.
        click(main, R.id.switch_entered_queue_butcher, R.string.please_wait_for_your_turn);
        assertEquals(1, positions("0501000005").getInt("butcherPosition"));
        // Once the other shopper has gone through with its own token and id, the user heads the
        // butcher queue, so the next switch gets "please proceed" and the user's position becomes
        // -1.
        post(Configuration.get_on_queue_url, other,
                "supermarketID=" + MainActivityTabs.current_supermarket + "&userID=0509000005&queueType=butcher");
        click(main, R.id.switch_entered_queue_butcher, R.string.please_proceed);
        assertEquals(-1, positions("0501000005").getInt("butcherPosition"));

        click(main, R.id.btn_dairy_queue, R.string.queue_added_to_diary_queue);
        click(main, R.id.btn_bakery_queue, R.string.queue_added_to_bakery_queue);
        // Leaving dairy removes the user from that queue only; bakery still reports position 0.
        click(main, R.id.switch_entered_queue_diary, R.string.please_proceed);
        assertEquals(-1, positions("0501000005").getInt("diaryPosition"));
        assertEquals(0, positions("0501000005").getInt("bakeryPosition"));
        click(main, R.id.switch_entered_queue_bakery, R.string.please_proceed);

        main.viewPager.setCurrentItem(1);
        click(main, R.id.button_im_done, R.string.queue_added_to_primary_queue);
        // Leaving primary ends with the goodbye toast as the latest one, after "please proceed"
        // has also been shown.
        click(main, R.id.switch_entered_queue_primary, R.string.byebye_msg);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.please_proceed)));
    }

    @Test
    public void liveStatusShowsPositionsAndMinutesEveryTenSeconds() throws Exception {
        MainActivityTabs main = signIn("0501000006");
        int threads = Thread.activeCount();
        // The same other shopper heads both butcher and primary, so the user waits behind one
        // person in each.
        otherShopper("0509000006", "butcher");
        otherShopper("0509000006", "primary");
        click(main, R.id.btn_butcher_queue, R.string.queue_added_to_butcher_queue);
        click(main, R.id.btn_dairy_queue, R.string.queue_added_to_diary_queue);

        // Moving the clock 10 seconds lets the periodic status refresh run; waitFor then gives its
        // request real time to return.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        String minutes = " " + main.getString(R.string.minutes);
        waitFor(() -> text(main, R.id.textView_butcher_queue_status).length() > 0);
        assertEquals(main.getString(R.string.queue_status_position) + " 1", text(main, R.id.textView_butcher_queue));
        // One shopper ahead at 4 minutes each gives the butcher estimate of 4 minutes.
        assertEquals(main.getString(R.string.time_estimated) + " 4" + minutes, text(main, R.id.textView_butcher_queue_status));
        // At the head of dairy the status says to go to the queue, and bakery, never joined, stays
        // blank.
        assertEquals(main.getString(R.string.goToQueue), text(main, R.id.textView_diary_queue_status));
        assertEquals("", text(main, R.id.textView_bakery_queue_status));

        main.viewPager.setCurrentItem(1);
        click(main, R.id.button_im_done, R.string.queue_added_to_primary_queue);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        waitFor(() -> text(main, R.id.textView_timer_cashier_fragment).length() > 0);
        assertEquals("0501000006", text(main, R.id.textView_client_number_cashier_fragment));
        assertEquals(main.getString(R.string.queue_status_position) + " 1", text(main, R.id.textView_primary_queue_status));
        // One shopper ahead in primary at 5 minutes each gives 5 minutes on the cashier page
        // timer.
        assertEquals("5" + minutes, text(main, R.id.textView_timer_cashier_fragment));
        assertTrue("request threads piled up", Thread.activeCount() < threads + 5);
    }

    private static final String DEVICE_ID = "358240051111110";

    /** Launches the app and answers its permission request as a user who allows it. */
    private static MainActivityTabs grantPhoneState(String line1Number) {
        MainActivityTabs main = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        // The grant is recorded before the result is delivered, so permission checks made by the
        // app in response see it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(main.getSystemService(TelephonyManager.class));
        // Both values are set before the result is delivered so they are in place when the app
        // reads them after the grant.
        telephony.setLine1Number(line1Number);
        telephony.setDeviceId(DEVICE_ID);
        main.onRequestPermissionsResult(MainActivityTabs.MY_PERMISSIONS_READ_PHONE_STATE,
                new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        return main;
    }

    private static MainActivityTabs signIn(String line1Number) throws InterruptedException {
        MainActivityTabs main = grantPhoneState(line1Number);
        // LOGGED is static, which is why startServer resets it before each test.
        waitFor(() -> MainActivityTabs.LOGGED);
        return main;
    }

    /** Clicks a view of the current pages and checks the message that the server's answer brings. */
    private static void click(MainActivityTabs main, int view, int message) throws InterruptedException {
        // Clearing toasts first means the count and the latest text come only from the answer to
        // this click.
        ShadowToast.reset();
        main.findViewById(view).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String text(MainActivityTabs main, int view) {
        return ((TextView) main.findViewById(view)).getText().toString();
    }

    /**
     * Asks the server directly with the app's current token; keys such as butcherPosition hold 0
     * at the head and -1 when the user is not in that queue.
     */
    private static JSONObject positions(String user) throws Exception {
        return new JSONObject(post(Configuration.get_queues_status_url, MainActivityTabs.user_request_token,
                "supermarketID=" + MainActivityTabs.current_supermarket + "&userID=" + user));
    }

    /** Another shopper, a user of the same server, takes a place in a queue; returns its token. */
    private static String otherShopper(String user, String queueType) throws Exception {
        // The password equals the user id, and registering again only overwrites it, so the same
        // shopper can join several queues.
        String credentials = "user=" + user + "&password=" + user;
        post(Configuration.registration_url, "", credentials);
        String token = new JSONObject(post(Configuration.auth_url, "", credentials)).getString("token");
        post(Configuration.order_queue_url, token,
                "supermarketID=" + MainActivityTabs.current_supermarket + "&userID=" + user + "&queueType=" + queueType);
        return token;
    }

    private static String post(String url, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        // An empty token still sends the header as "Bearer " with nothing after it; registration
        // and authentication do not check it.
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws IOException from getInputStream on an error status such as 401
        // or 404, so a rejected call fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Lets answers still on their way arrive, without moving the clock. */
    private static void letAnswersArrive() throws InterruptedException {
        // 25 rounds of idling and sleeping 20 ms give network threads about half a second of real
        // time, while idle runs only tasks that are already due.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds of wall time, not looper time, because the answers come from
        // real HTTP requests on other threads.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the results that background threads have posted to the main looper,
            // which is what makes the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
