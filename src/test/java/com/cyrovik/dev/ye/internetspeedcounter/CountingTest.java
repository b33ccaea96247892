/*
 * Checks the counting pipeline. The broadcast receiver starts the connection monitor, or starts
 * the counting service depending on the enable preference and on whether Wi-Fi or mobile data is
 * on. The monitor hands over to counting when a network appears. The service adds each second's
 * traffic to today's row for the active network, updates its foreground notification and overlay
 * window, and stops itself when its network goes away.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import static com.cyrovik.dev.ye.internetspeedcounter.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Running byte totals since countOn set the shadow counters to zero, so each second() call
     * sets cumulative values as TrafficStats reports them.
     */
    private int rx, tx;

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** One second in which the phone moves the given bytes. */
    private void second(boolean mobile, int down, int up) {
        rx += down;
        tx += up;
        // Mobile seconds move the mobile counters and Wi-Fi seconds the total ones, matching the
        // pair each connection type is counted from in these tests.
        if (mobile) {
            ShadowTrafficStats.setMobileRxBytes(rx);
            ShadowTrafficStats.setMobileTxBytes(tx);
        } else {
            ShadowTrafficStats.setTotalRxBytes(rx);
            ShadowTrafficStats.setTotalTxBytes(tx);
        }
        seconds(1);
    }

    private Notification notification(ServiceController<MyService> service) {
        // Reads the notification the service last posted through startForeground.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(shadowOf(service.get()).getLastForegroundNotificationId());
    }

    private static String usage(List<Modal> rows, int i) {
        return rows.get(i).getNetworkName() + " " + (int) rows.get(i).getDown() + "/" + (int) rows.get(i).getUp();
    }

    @Test
    public void receiverStartsMonitoringAndCountingOnlyWhileEnabled() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ServiceConnectionStateMonitor.class.getName(), nextStartedService());
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(ServiceConnectionStateMonitor.class.getName(), nextStartedService());

        // With Wi-Fi off and mobile data unset, the start request is ignored; setting the mobile
        // data global to 1 lets the same broadcast start counting.
        wifi.setWifiEnabled(false);
        broadcast(HomeFragment.ACTION_START_COUNTING);
        assertNull(nextStartedService());
        Settings.Global.putInt(app.getContentResolver(), HomeFragment.MOBILE_DATA_NAME, 1);
        broadcast(HomeFragment.ACTION_START_COUNTING);
        assertEquals(MyService.class.getName(), nextStartedService());

        // Disabling the app blocks both the boot start of the monitor and the counting start.
        HomeFragment.setPrefBoolean(app, HomeFragment.KEY_ENABLE_THE_APP, false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(HomeFragment.ACTION_START_COUNTING);
        assertNull(nextStartedService());
    }

    @Test
    public void monitorHandsOverToCountingAndIsAskedForAgainWhenDestroyed() {
        ServiceController<ServiceConnectionStateMonitor> monitor =
                Robolectric.buildService(ServiceConnectionStateMonitor.class).create().startCommand(0, 1).startCommand(0, 2);
        // Two start commands still leave one registered callback.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        callback.onAvailable(network);
        idle();
        assertEquals(MyService.class.getName(), nextStartedService());

        // Losing the network makes the monitor stop itself; destroying it then unregisters the
        // callback and asks for the monitor again, so monitoring resumes.
        callback.onLost(network);
        assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
        monitor.destroy();
        idle();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals(ServiceConnectionStateMonitor.class.getName(), nextStartedService());
    }

    @Test
    public void countsEachSecondIntoTodaysRowOfTheWifiNetworkAndStopsWhenItIsLost() {
        ServiceController<MyService> service = countOn(ConnectivityManager.TYPE_WIFI, "Home");
        // 2048 then 4096 down and 1024 then 0 up add up to 6144/1024 in one row dated today.
        second(false, 2048, 1024);
        second(false, 4096, 0);
        assertEquals("\"Home\" 6144/1024", usage(table(DatabaseHelper.TABLE_USAGE), 0));
        assertEquals(date(0), table(DatabaseHelper.TABLE_USAGE).get(0).getDate());
        Notification notification = notification(service);
        // The title is the latest second's speed: 4096 B shows as "4 KB", and 0 B up stays in
        // bytes.
        assertEquals("Down:4 KB  Up:0 B", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("\"Home\":Down:2 KB  Up:1 KB", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertEquals(NotificationCompat.PRIORITY_MAX, notification.priority);

        // With no active network, the next tick stops the service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        seconds(1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void countsMobileDataInItsOwnRowShowsTheChosenFiguresAndStopsWhenWifiTakesOver() {
        // A Home row already exists for today, so the mobile traffic has to go into a second row.
        addUsage(0, "\"Home\"", 1024, 1024);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_BANDWIDTH_VIEW_SPEED_TO_SHOW, R.id.action_total_speed);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_BANDWIDTH_VIEW_TOTAL_USAGE_TO_SHOW, R.id.action_show_total_from_all_networks);
        HomeFragment.setPrefBoolean(app, HomeFragment.KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY, false);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_NOTIFICATION_PRIORITY, R.id.action_low);
        ServiceController<MyService> service = countOn(ConnectivityManager.TYPE_MOBILE, null);
        second(true, 1024, 0);
        second(true, 2048, 1024);
        List<Modal> rows = table(DatabaseHelper.TABLE_USAGE);
        assertEquals("\"Home\" 1024/1024", usage(rows, 0));
        // Mobile seconds of 1024/0 and 2048/1024 sum to 3072/1024 under the mobile data name.
        assertEquals("mobile_data 3072/1024", usage(rows, 1));
        Notification notification = notification(service);
        // Total speed of the last second is 2048+1024=3072 B, shown as "3 KB"; today's usage over
        // all networks, down and up together, is 1024+1024+3072+1024=6144 B, shown as "6 KB".
        assertEquals("Total speed:3 KB", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today usage:6 KB", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationCompat.PRIORITY_LOW, notification.priority);

        // Wi-Fi becoming active while mobile data is counted also stops the service.
        connect(ConnectivityManager.TYPE_WIFI);
        seconds(1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void speedWindowShowsTheChosenSpeedAndGoesWithTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_SPEED_SHOW_INSIDE_WINDOW, R.id.action_down_speed);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_COLOR, Color.RED);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_BANDWIDTH_VIEW_BG_COLOR, Color.YELLOW);
        HomeFragment.setPrefFloat(app, HomeFragment.KEY_BANDWIDTH_VIEW_FONT_SIZE, 20);
        HomeFragment.setPrefInt(app, HomeFragment.KEY_BANDWIDTH_VIEW_VIR_GRAVITY, Gravity.BOTTOM);
        ServiceController<MyService> service = countOn(ConnectivityManager.TYPE_WIFI, "Home");
        // The window manager shadow lists the views the service added as overlays.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        ViewGroup window = (ViewGroup) windows.getViews().get(0);
        TextView speed = (TextView) window.getChildAt(0);
        // The vertical gravity comes from the preference, with RIGHT joined to it.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) window.getLayoutParams()).gravity);
        assertEquals(Color.YELLOW, ((ColorDrawable) window.getBackground()).getColor());
        assertEquals(Color.RED, speed.getCurrentTextColor());
        assertEquals(20f, speed.getTextSize(), 0.01f);

        second(false, 1024, 0);
        // The window shows the down speed of the latest second, 2048 B, as "2KB" with no space.
        second(false, 2048, 1024);
        assertEquals("2KB", speed.getText().toString());
        // The unit preference is read on the next update, so the following second shows "3" alone.
        HomeFragment.setPrefBoolean(app, HomeFragment.KEY_SHOW_SPEED_UNIT_INSIDE_WINDOW, false);
        second(false, 3072, 0);
        assertEquals("3", speed.getText().toString());

        // Destroying the service removes the overlay, while the text view keeps its own
        // visibility.
        service.destroy();
        assertTrue(windows.getViews().isEmpty());
        assertEquals(View.VISIBLE, speed.getVisibility());
    }
}
