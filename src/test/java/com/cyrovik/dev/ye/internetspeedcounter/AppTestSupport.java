/*
 * Drives the app under Robolectric with a paused main looper, so every helper that triggers work
 * ends by idling it, and timed work advances only through seconds(). The network helpers set the
 * shadow connectivity, Wi-Fi and traffic counters that the services read. The database helpers go
 * through DatabaseHelper directly, so seeded rows exist before an activity starts. The screen
 * helpers flatten views into " | "-joined text so tests can compare whole rows.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** What the tests do as a person and as the phone would: start, tap, read the screen, seed mrk.db. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static MainActivity start() {
        // setup() runs create, start, post-create and resume and makes the window visible, so
        // views exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void seconds(int seconds) {
        // Advances the paused clock and runs every task that falls due within it, so work posted
        // with a delay fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String nextStartedService() {
        // Pops the oldest queued start request and returns null once the queue is empty, so
        // repeated calls walk through the starts in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Makes a connected network of this type the phone's active one. */
    static void connect(int networkType) {
        // Subtype 0 and available true; the same NetworkInfo shape serves Wi-Fi and mobile, told
        // apart only by networkType.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Connects the phone to the network (Wi-Fi with an SSID, or mobile with null), counters at 0, and counts. */
    static ServiceController<MyService> countOn(int networkType, String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        connect(networkType);
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        // Zeroing all four counters gives the service a zero baseline, so the cumulative values
        // that tests set later become traffic of that period.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        // Flags 0 and start id 1, as for a first start.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Lets work that the service posted during create and start run before the caller asserts.
        idle();
        return service;
    }

    /**
     * Runs the toolbar menu item's action as a tap would, then idles so its dialogs and navigation
     * settle.
     */
    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The content of the dialog shown last. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Formats the date daysBack days before today with the home list's own formatter, so seeded
     * rows and expected row text match; 0 is today.
     */
    static String date(int daysBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        return HomeFragment.getFormattedDate(calendar);
    }

    static void addUsage(int daysBack, String network, double down, double up) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), 0);
        db.get(DatabaseHelper.TABLE_USAGE, null, null, "1", null, null);
        ContentValues values = new ContentValues();
        values.put("date", date(daysBack));
        values.put("network_name", network);
        values.put("down", down);
        values.put("up", up);
        db.insert(DatabaseHelper.TABLE_USAGE, values);
        db.close();
    }

    static List<Modal> table(String table) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), 0);
        // Ordered by _id, so index 0 is the earliest inserted row, which tests rely on.
        List<Modal> rows = db.get(table, null, null, null, "_id", null);
        db.close();
        return rows;
    }

    /** The texts of each row of the activity's list, "a | b | c" a row. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only positions near the viewport; scrolling to i and laying out
            // again binds it, otherwise findViewByPosition returns null.
            list.scrollToPosition(i);
            // Measuring exactly at its current size keeps the list from growing to fit all rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            rows.add(texts(list.getLayoutManager().findViewByPosition(i)));
        }
        return rows;
    }

    /**
     * A TextView gives its text, a group joins its children's texts, and any other view gives an
     * empty string, so a row holding an icon and then two texts reads " | Browser |
     * org.example.browser".
     */
    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.add(texts(((ViewGroup) view).getChildAt(i)));
        return String.join(" | ", texts);
    }

    /** The items of the AppCompat popup menu shown last, "title" or "title*" when checked. */
    static List<String> popupItems() {
        MenuAdapter adapter = (MenuAdapter) popupList().getAdapter();
        List<String> items = new ArrayList<>();
        // The "*" suffix puts each item's checked state into the compared strings.
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).getTitle() + (adapter.getItem(i).isChecked() ? "*" : ""));
        return items;
    }

    static void choosePopupItem(int position) {
        popupList().performItemClick(null, position, 0);
        idle();
    }

    private static ListView popupList() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
