package com.soldavo.ori.general;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import queueserver.QueueServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {

    private QueueServer server;

    @Before
    public void startServer() throws Exception {
        MainActivityTabs.LOGGED = false;
        MainActivityTabs.user_id = "";
        MainActivityTabs.user_request_token = "";
        server = QueueServer.start(8081);
    }

    @After
    public void stopServer() throws Exception {
        for (int i = 0; i < 25; i++) { // let answers still on their way arrive while their activity lives
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    @Test
    public void startAsksForPhoneStateAndEndsWhenRefused() {
        MainActivityTabs main = Robolectric.buildActivity(MainActivityTabs.class).setup().get();

        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(main.findViewById(R.id.sliding_tabs));
        assertEquals(0, main.viewPager.getAdapter().getCount());
        assertArrayEquals(new String[]{READ_PHONE_STATE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        main.onRequestPermissionsResult(MainActivityTabs.MY_PERMISSIONS_READ_PHONE_STATE,
                new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void signInRegistersANewNumber() throws Exception {
        MainActivityTabs main = signIn("0501000001");

        assertEquals(main.getString(R.string.queue_few_more_moments), ShadowToast.getTextOfLatestToast());
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.cashier), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.finish), tabs.getTabAt(1).getText());
        assertEquals(main.getString(R.string.order_queue), tabs.getTabAt(2).getText());
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    private static MainActivityTabs signIn(String line1Number) throws InterruptedException {
        MainActivityTabs main = Robolectric.buildActivity(MainActivityTabs.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        shadowOf(main.getSystemService(TelephonyManager.class)).setLine1Number(line1Number);
        main.onRequestPermissionsResult(MainActivityTabs.MY_PERMISSIONS_READ_PHONE_STATE,
                new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> MainActivityTabs.LOGGED);
        return main;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
