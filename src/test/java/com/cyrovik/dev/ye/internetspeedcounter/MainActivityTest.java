/*
 * Drives MainActivity as a user: the first-launch grant dialogs and the settings screens they
 * open, drawer and toolbar navigation, the toolbar menu actions, and the home list's day rows and
 * sums. Usage is seeded into the database before start(), so the home list loads it. Rows are read
 * as " | "-joined text, so the expected strings pin both order and formatting: a Today row, a Last
 * 30 days row, one row per day going back, and a Total row last.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import static com.cyrovik.dev.ye.internetspeedcounter.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static int destination(MainActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private static String title(Dialog dialog) {
        // The grant dialogs share a layout, and their title text tells them apart.
        return ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void firstLaunchAsksForEachGrantThenStartsMonitoring() {
        // Denying usage stats access to this app's uid makes the usage access dialog appear among
        // the grant dialogs.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = start();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Shown dialogs are listed oldest first, so this is the order in which the activity opened
        // them.
        assertEquals(Arrays.asList("Access to apps usage", "Ignore battery optimisation", "Allow drawing over apps",
                "Grant permissions"), Arrays.asList(title(dialogs.get(0)), title(dialogs.get(1)),
                title(dialogs.get(2)), title(dialogs.get(3))));
        assertEquals(ServiceConnectionStateMonitor.class.getName(), nextStartedService());

        click(dialogs.get(0).getWindow().getDecorView(), R.id.buttonYes);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // How opens a second explanatory dialog, whose OK leads to the battery optimisation
        // settings.
        click(dialogs.get(1).getWindow().getDecorView(), R.id.buttonHow);
        click(dialog(), R.id.buttonOk);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        click(dialogs.get(2).getWindow().getDecorView(), R.id.buttonYes);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this package through a package: URI.
        assertEquals(Uri.parse("package:" + app.getPackageName()), overlay.getData());
        click(dialogs.get(3).getWindow().getDecorView(), R.id.buttonYes);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnHomeAndTheDrawerReachesEachScreen() {
        MainActivity activity = start();
        List<String> rows = rows(activity);
        // Today with no usage reads 0 B; the row text doubles as the assertion message.
        assertTrue(rows.get(0), rows.get(0).startsWith("Today | 0 B"));
        assertTrue(rows.get(1).startsWith("Last 30 days"));
        assertTrue(rows.get(rows.size() - 1).startsWith("Total"));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicking the toolbar's image buttons presses the navigation icon that opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton)
                toolbar.getChildAt(i).performClick();
        // One second lets the drawer's animation finish before its state is read.
        seconds(1);
        assertTrue(drawer.isOpen());
        // Back closes an open drawer instead of leaving the activity.
        activity.onBackPressed();
        seconds(1);
        assertFalse(drawer.isOpen());

        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertEquals(R.id.nav_settings, destination(activity));
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        idle();
        assertEquals(R.id.nav_about, destination(activity));
        assertTrue(texts(activity.findViewById(R.id.nav_host_fragment)).contains(
                "Internet Speed Counter\n" + BuildConfig.VERSION_NAME));
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        idle();
        assertEquals(R.id.nav_home, destination(activity));
    }

    @Test
    public void enableTheAppMenuStopsAndRestartsCounting() {
        MainActivity activity = start();
        // Discards the starts made during launch, so the later check sees only starts caused by
        // the menu.
        shadowOf(app).clearStartedServices();
        // The item toggles KEY_ENABLE_THE_APP: the first press turns it off and stops the counting
        // service, after which a boot broadcast starts nothing.
        menu(activity, R.id.action_disable);
        assertFalse(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_ENABLE_THE_APP, true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(nextStartedService());

        // The second press turns it back on and sends the start counting broadcast, which starts
        // the service.
        menu(activity, R.id.action_disable);
        assertTrue(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_ENABLE_THE_APP, false));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(HomeFragment.ACTION_START_COUNTING, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(MyService.class.getName(), nextStartedService());
    }

    @Test
    public void hideEmptyDaysDropsDaysWithoutUsage() {
        addUsage(0, "\"Home\"", 1024, 0);
        addUsage(3, "\"Home\"", 2048, 0);
        MainActivity activity = start();
        // Day rows for the default range plus the two summary rows; turning the filter off again
        // restores this count.
        assertEquals(26 + 2, rows(activity).size());
        menu(activity, R.id.action_hide_empty_days);
        assertTrue(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_SHOW_ONLY_DAYS_WITH_USAGE, false));
        List<String> rows = rows(activity);
        // With empty days hidden, only Today, Last 30 days, the day three back and Total remain.
        assertEquals(4, rows.size());
        assertTrue(rows.get(2).startsWith(date(3) + " | 2 KB"));
        menu(activity, R.id.action_hide_empty_days);
        assertEquals(26 + 2, rows(activity).size());
    }

    private static void showByMonths(MainActivity activity, String days) {
        menu(activity, R.id.action_show_by_months);
        ((EditText) dialog().findViewById(R.id.editTextDate)).setText(days);
        click(dialog(), R.id.buttonYes);
    }

    @Test
    public void showByMonthsTakesTheDaysAndKeeps30ForUnusableInput() {
        MainActivity activity = start();
        showByMonths(activity, "45");
        List<String> rows = rows(activity);
        // 45 gives 46 day rows, today through 45 days back, with the oldest just above Total.
        assertEquals(46 + 2, rows.size());
        assertTrue(rows.get(rows.size() - 2).startsWith(date(45)));
        // Empty text, a number beyond int range and non-numeric text each fall back to 30 days
        // back, which is 31 day rows.
        for (String input : new String[]{"", "99999999999", "4a"}) {
            showByMonths(activity, input);
            assertEquals(input, 31 + 2, rows(activity).size());
        }
    }

    @Test
    public void resetUsageStatusDeletesOnlyOnYes() {
        addUsage(0, "\"Home\"", 1024, 0);
        MainActivity activity = start();
        menu(activity, R.id.action_reset_status);
        // No leaves the seeded row; Yes deletes it and shows a toast.
        click(dialog(), R.id.buttonNo);
        assertEquals(1, table(DatabaseHelper.TABLE_USAGE).size());
        menu(activity, R.id.action_reset_status);
        click(dialog(), R.id.buttonYes);
        assertTrue(table(DatabaseHelper.TABLE_USAGE).isEmpty());
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStoreOrItsWebPage() {
        MainActivity activity = start();
        // Clears the activities started during launch, so the next one is the rate intent.
        shadowOf(activity).clearNextStartedActivities();
        menu(activity, R.id.action_rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        // Unresolvable intents now throw ActivityNotFoundException; only the web URL gets a
        // resolver, so the market intent fails and the web page opens instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        menu(activity, R.id.action_rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void settingsAndAboutMenuItemsOpenTheirScreens() {
        MainActivity activity = start();
        menu(activity, R.id.action_settings);
        assertEquals(R.id.nav_settings, destination(activity));
        menu(activity, R.id.action_about);
        assertEquals(R.id.nav_about, destination(activity));
    }

    @Test
    public void grantedPermissionScreenRestartsCounting() {
        MainActivity activity = start();
        // Yes on the dialog at index 1 starts a settings screen for a result.
        click(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView(), R.id.buttonYes);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(app).clearStartedServices();
        // An OK result stops the counting service and broadcasts the start counting action.
        shadowOf(activity).receiveResult(overlay, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(HomeFragment.ACTION_START_COUNTING, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void homeListSumsNetworksPerDayTheLast30DaysAndTheTotal() {
        addUsage(0, "\"Home\"", 1024, 1024);
        addUsage(0, HomeFragment.MOBILE_DATA_NAME, 1024, 0);
        for (int day = 1; day <= 8; day++)
            addUsage(day, "\"Home\"", 1024, 0);
        addUsage(27, "\"Home\"", 4 * 1024, 0);
        addUsage(29, "\"Home\"", 1024, 0);
        addUsage(30, "\"Home\"", 10 * 1024, 0);
        addUsage(40, "\"Home\"", 20 * 1024, 0);
        MainActivity activity = start();
        List<String> rows = rows(activity);
        // Last 30 days covers today through 29 days back: 2 KB today, plus 8 KB from days 1 to 8,
        // 4 KB on day 27 and 1 KB on day 29, gives 15 KB down, with 1 KB up from today; days 30
        // and 40 fall outside.
        assertEquals("Last 30 days | 15 KB | 1 KB | 16 KB", rows.get(1));
        assertFalse(rows.stream().anyMatch(row -> row.startsWith(date(27))));
        // Total sums only the listed days: 2 KB today plus 8 KB from days 1 to 8 gives 10 KB.
        assertEquals("Total | 10 KB | 1 KB | 11 KB", rows.get(rows.size() - 1));
        showByMonths(activity, "45");
        rows = rows(activity);
        // Today adds both networks: 1 KB on Home and 1 KB on mobile down, and 1 KB up.
        assertEquals("Today | 2 KB | 1 KB | 3 KB", rows.get(0));
        assertEquals("Last 30 days | 15 KB | 1 KB | 16 KB", rows.get(1));
        // With 45 days listed, Total takes every seeded row: 15 KB plus 10 KB and 20 KB from days
        // 30 and 40 is 45 KB.
        assertEquals("Total | 45 KB | 1 KB | 46 KB", rows.get(rows.size() - 1));
    }

    @Test
    public void networkFilterListsStoredNetworksAndFiltersTheList() {
        addUsage(0, "\"Home\"", 1024, 0);
        addUsage(0, HomeFragment.MOBILE_DATA_NAME, 2048, 0);
        MainActivity activity = start();
        click(activity.findViewById(R.id.nav_host_fragment), R.id.textViewSelectNetworkName);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup holds All networks and one item per stored network, with the SSID's quotes
        // stripped and the mobile data name shown as Mobile data.
        assertEquals(3, popup.getMenu().size());
        assertEquals("All networks", popup.getMenu().getItem(0).getTitle());
        assertEquals("Home", popup.getMenu().getItem(1).getTitle());
        assertEquals("Mobile data", popup.getMenu().getItem(2).getTitle());

        // Picking Mobile data limits today to its 2 KB; picking All networks again gives 1 KB + 2
        // KB = 3 KB.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals("Today | 2 KB | 0 B | 2 KB", rows(activity).get(0));
        assertEquals("Mobile data", ((TextView) activity.findViewById(R.id.textViewSelectedNetworkName)).getText());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals("Today | 3 KB | 0 B | 3 KB", rows(activity).get(0));
    }
}
