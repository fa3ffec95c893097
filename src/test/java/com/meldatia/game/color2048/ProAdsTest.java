/*
 * Covers the paid upgrade, the ad banner, leaving by back, the exit dialog with its promoted app,
 * and the keep-screen-on timer. Purchases are fed in through the static
 * BillingClient.ownedPurchases list, which launches and resumes read, and through direct calls to
 * onPurchasesUpdated; the list is cleared after each test. The promotion test serves images from a
 * local HTTP server and writes ads.txt into the app's files directory before launching.
 */
package com.meldatia.game.color2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProAdsTest {
    static final String BOARD = "2,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0";

    @After
    public void noPurchases() {
        // The list is static, so it would otherwise carry purchases into later tests.
        BillingClient.ownedPurchases.clear();
    }

    /**
     * A premium_upgrade purchase in the given state, not yet acknowledged, with an empty
     * signature.
     */
    static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"productIds\":[\"premium_upgrade\"],\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "");
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A short idle lets the key handling and any toast settle.
        App.idle(100);
    }

    static String menuRow4(MainActivity activity) {
        activity.findViewById(R.id.imgOverflow).performClick();
        ListView list = activity.findViewById(R.id.listPopupMenu);
        // Returns the label of the fifth popup row, which changes once the app is Pro.
        return ((TextView) ((ViewGroup) list.getAdapter().getView(4, null, list)).getChildAt(1)).getText().toString();
    }

    @Test
    public void bannerIsSizedLoadedAndFollowsTheActivity() {
        App.saveBoard(BOARD, 0);
        ActivityController<MainActivity> controller = App.launch();
        ViewGroup ads = controller.get().findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        int density = (int) controller.get().getResources().getDisplayMetrics().density;
        // The banner is 50 dp tall; density is truncated to an int before scaling.
        assertEquals(50 * density, ads.getHeight());
        controller.pause().resume();
        // Pause and resume keep the same AdView.
        assertSame(controller.get().adView, ads.getChildAt(0));
        controller.pause().stop().destroy();
        // Destroying the activity removes the banner and hides its container.
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void removeAdsCannotStartAPurchaseHere() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        App.menu(activity, 4, false);
        // No purchase can start here, so a toast appears and IS_PRO stays false.
        assertEquals("Unable to initiate purchase.", ShadowToast.getTextOfLatestToast());
        assertFalse(App.prefs().getBoolean("IS_PRO", true));
    }

    @Test
    public void ownedUpgradeMakesTheAppProAtStartAndOnResume() throws Exception {
        App.saveBoard(BOARD, 0);
        ActivityController<MainActivity> controller = App.launch();
        Purchase upgrade = purchase(Purchase.PurchaseState.PURCHASED);
        BillingClient.ownedPurchases.add(upgrade);
        // Resume checks the owned purchases again.
        controller.pause().resume();
        MainActivity activity = controller.get();
        assertTrue(App.prefs().getBoolean("IS_PRO", false));
        // The purchased upgrade is acknowledged and the banner is hidden.
        assertTrue(upgrade.isAcknowledged());
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());

        activity = App.launch().get();
        // Launched as Pro, the app adds no banner, and row 4 becomes More Apps.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildCount());
        assertEquals("More Apps", menuRow4(activity));
        App.tap(activity.findViewById(R.id.listPopupMenu), 4);
        // The More Apps confirmation opens the more_url page in the store app.
        App.click(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.more_url), more.getDataString());
        assertEquals("com.android.vending", more.getPackage());
    }

    @Test
    public void onlyAPurchasedUpgradeMakesTheAppPro() throws Exception {
        App.saveBoard(BOARD, 0);
        // A stale IS_PRO flag, while only a pending purchase is owned.
        App.prefs().edit().putBoolean("IS_PRO", true).commit();
        BillingClient.ownedPurchases.add(purchase(Purchase.PurchaseState.PENDING));
        MainActivity activity = App.launch().get();
        // The launch clears IS_PRO because the owned purchase is not yet purchased.
        assertFalse(App.prefs().getBoolean("IS_PRO", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewContainer).getVisibility());

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(Purchase.PurchaseState.PENDING)));
        // A pending purchase reported as OK still does not make the app Pro.
        assertFalse(App.prefs().getBoolean("IS_PRO", true));
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals("Unable to complete Purchase.", ShadowToast.getTextOfLatestToast());
        // Resets toasts so the null check below shows that a cancel stays silent.
        ShadowToast.reset();
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertNull(ShadowToast.getLatestToast());
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED)));
        // Only a purchased upgrade toasts, sets IS_PRO and hides the banner.
        assertEquals("Upgraded to Pro!", ShadowToast.getTextOfLatestToast());
        assertTrue(App.prefs().getBoolean("IS_PRO", false));
        assertEquals(View.GONE, activity.findViewById(R.id.adViewContainer).getVisibility());
    }

    @Test
    public void backAsksTwiceWithinTwoSeconds() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        back(activity);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // The exit hint toast has its own background colour on its text view.
        assertEquals(0xffffff00, ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
        // More than two seconds pass, so the next back only toasts again.
        App.idle(2100);
        back(activity);
        assertFalse(activity.isFinishing());
        // The third back comes within two seconds of the second, so the activity finishes.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    static AlertDialog exitDialog(MainActivity activity) {
        back(activity);
        return App.dialog();
    }

    @Test
    public void exitDialogAfterTwoLaunchesPromotesExitsOrStays() {
        App.saveBoard(BOARD, 0);
        // With PLAYED_COUNT at 2, back opens the exit dialog instead of the toast.
        App.prefs().edit().putInt("PLAYED_COUNT", 2).commit();
        MainActivity activity = App.launch().get();
        AlertDialog dialog = exitDialog(activity);
        // Cancel closes the dialog and keeps the game running.
        dialog.findViewById(R.id.imgExitCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        ImageView logo = exitDialog(activity).findViewById(R.id.imgExitLogo);
        // With no promoted app loaded, the logo uses the built-in drawable and opens the store
        // search page.
        assertEquals(R.drawable.exit_meldatia, shadowOf(logo.getDrawable()).getCreatedFromResId());
        logo.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/search?q=pub:EXAMPLE_STUDIO", store.getDataString());
        assertTrue(activity.isFinishing());

        activity = App.launch().get();
        // The exit button finishes the activity.
        exitDialog(activity).findViewById(R.id.imgExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promotionPicksOnlyQualifyingAppsAndShowsTheirImage() throws Exception {
        // A 7 by 5 PNG, served for every path, lets the test recognise the image the dialog shows.
        Bitmap image = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Records each requested path; it is written from the server thread, hence the concurrent
        // list.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed.app";
        // Makes com.installed.app appear installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        try (FileWriter ads = new FileWriter(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "ads.txt"))) {
            // Only the com.good.app line is expected to be fetched. Each other line differs from
            // it in its flag field, names an installed app or this app, starts with org., or has
            // no image URL.
            ads.write("com.good.app G nothing " + url + "/good.png\n\ncom.refunded.app GR " + url + "/gr.png\n"
                    + "com.inactive.app IG " + url + "/ig.png\ncom.other.app A " + url + "/a.png\n"
                    + "com.installed.app G " + url + "/installed.png\ncom.meldatia.game.color2048 G " + url + "/self.png\n"
                    + "org.good.app G " + url + "/org.png\ncom.short.app G\n");
        }
        App.saveBoard(BOARD, 0);
        // A played count of 5 makes back open the exit dialog.
        App.prefs().edit().putInt("PLAYED_COUNT", 5).commit();
        ImageView logo = null;
        for (int i = 0; i < 20 && logo == null; i++) {
            MainActivity activity = App.launch().get();
            // Reads the private adManager field, since the campaign is not exposed otherwise.
            java.lang.reflect.Field ads = MainActivity.class.getDeclaredField("adManager");
            ads.setAccessible(true);
            AdCampaign campaign = (AdCampaign) ads.get(activity);
            // The image loads in real time, so each launch polls for up to 1.5 s and launches
            // again if nothing has arrived.
            for (long end = System.currentTimeMillis() + 1500; campaign.getIcon() == null
                    && System.currentTimeMillis() < end; ) Thread.sleep(20);
            if (campaign.getIcon() == null) continue;
            logo = exitDialog(activity).findViewById(R.id.imgExitLogo);
            // The dialog logo is the served 7-pixel-wide image.
            assertEquals(7, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
            logo.performClick();
            // Tapping the promoted logo opens the store page of com.good.app.
            assertEquals("https://play.google.com/store/apps/details?id=com.good.app",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
        server.stop(0);
        assertNotNull(logo);
        // De-duplicated, the requested paths are just /good.png.
        assertEquals(Collections.singletonList("/good.png"), new java.util.ArrayList<>(new java.util.HashSet<>(asked)));
    }

    @Test
    public void screenStaysOnWhilePlayedAndMayTurnOffWhenIdle() {
        App.saveBoard(BOARD, 0);
        MainActivity activity = App.launch().get();
        View content = activity.findViewById(android.R.id.content);
        assertTrue(content.getKeepScreenOn());
        // Still on after four minutes of idle time.
        App.idle(4 * 60 * 1000);
        assertTrue(content.getKeepScreenOn());
        // After 70 more seconds with no touch, the screen may turn off.
        App.idle(70 * 1000);
        assertFalse(content.getKeepScreenOn());
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Any touch turns keep-screen-on back on.
        assertTrue(content.getKeepScreenOn());
    }
}
