/*
 * Checks per-app traffic end to end. With the save preference on, the counting service reads
 * per-uid totals from the stubbed NetworkStatsManager every five seconds and writes rows for
 * installed apps only. The apps screen loads those rows in an AsyncTask and shows one summed row
 * per app. Each test installs two fake packages first and runs AsyncTasks inline unless the test
 * swaps the executor.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import static com.cyrovik.dev.ye.internetspeedcounter.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowNetworkStatsManager;

@RunWith(RobolectricTestRunner.class)
public class AppsUsageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // Runs each AsyncTask's background work at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("org.example.browser", "Browser", 10100);
        install("org.example.mail", "Mail", 10200);
    }

    private void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = true;
        // The package manager returns the non-localised label as the app's name, which the list
        // shows as "Browser".
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String row(Modal modal) {
        // Casting to int drops the fraction, so byte counts compare as whole numbers.
        return modal.getUid() + " " + modal.getPackageName() + " " + modal.getDate() + " " + modal.getNetworkName()
                + " " + (int) modal.getDown() + "/" + (int) modal.getUp();
    }

    @Test
    public void savesEachInstalledAppsTrafficEveryFiveSecondsWhileSwitchedOn() {
        HomeFragment.setPrefBoolean(app, HomeFragment.KEY_SAVE_APPS_USAGE, true);
        ShadowNetworkStatsManager.addTraffic(ConnectivityManager.TYPE_WIFI, 10100, 4096, 1024);
        ShadowNetworkStatsManager.addTraffic(ConnectivityManager.TYPE_WIFI, 10200, 2048, 0);
        // Uid 99999 is not installed and the mobile traffic of 10100 is not on the connected
        // Wi-Fi, and the expected table has no row for either.
        ShadowNetworkStatsManager.addTraffic(ConnectivityManager.TYPE_WIFI, 99999, 8192, 0);
        ShadowNetworkStatsManager.addTraffic(ConnectivityManager.TYPE_MOBILE, 10100, 8192, 0);
        countOn(ConnectivityManager.TYPE_WIFI, "Home");
        seconds(5);
        // Five seconds reach the first save; the network name keeps the SSID's quotes.
        assertEquals(Arrays.asList("10100 org.example.browser " + date(0) + " \"Home\" 4096/1024",
                "10200 org.example.mail " + date(0) + " \"Home\" 2048/0"),
                table(DatabaseHelper.TABLE_APP_USAGE).stream().map(AppsUsageTest::row).toList());

        // The stub now reports 4096+1024=5120 down and 1024+1024=2048 up for uid 10100, and after
        // the next save the first row holds those totals.
        ShadowNetworkStatsManager.addTraffic(ConnectivityManager.TYPE_WIFI, 10100, 1024, 1024);
        seconds(5);
        assertEquals("10100 org.example.browser " + date(0) + " \"Home\" 5120/2048",
                row(table(DatabaseHelper.TABLE_APP_USAGE).get(0)));
    }

    @Test
    public void savesNothingWhileSwitchedOff() {
        ShadowNetworkStatsManager.addTraffic(ConnectivityManager.TYPE_WIFI, 10100, 4096, 1024);
        countOn(ConnectivityManager.TYPE_WIFI, "Home");
        // Ten seconds span two save periods with the preference left at its default.
        seconds(10);
        assertTrue(table(DatabaseHelper.TABLE_APP_USAGE).isEmpty());
    }

    @Test
    public void drawerOpensTheAppsListWithEachAppSummedOverDaysAndNetworks() {
        table(DatabaseHelper.TABLE_APP_USAGE);
        DatabaseHelper db = new DatabaseHelper(app, 0);
        // Browser has 4096/1024 today on Home and 2048/1024 three days back on mobile, which sum
        // to 6144/2048, shown as 6 KB, 2 KB and 8 KB. Mail's single 1024/0 row gives 1 KB, 0 B and
        // 1 KB.
        for (Object[] row : new Object[][]{{10100, "org.example.browser", 0, "\"Home\"", 4096, 1024},
                {10100, "org.example.browser", 3, HomeFragment.MOBILE_DATA_NAME, 2048, 1024},
                {10200, "org.example.mail", 1, "\"Home\"", 1024, 0}}) {
            ContentValues values = new ContentValues();
            values.put("uid", (Integer) row[0]);
            values.put("package", (String) row[1]);
            values.put("date", date((Integer) row[2]));
            values.put("network_name", (String) row[3]);
            values.put("down", (Integer) row[4]);
            values.put("up", (Integer) row[5]);
            db.insert(DatabaseHelper.TABLE_APP_USAGE, values);
        }
        db.close();
        MainActivity main = start();
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_apps_usage, 0);
        idle();
        // The drawer item starts a separate activity, so its intent is captured and that activity
        // is built by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAppSpeedStatusInfo.class.getName(), intent.getComponent().getClassName());
        List<Runnable> worker = new ArrayList<>();
        // Queues the background work, so the state between loading and showing can be checked.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        ActivityAppSpeedStatusInfo apps = Robolectric.buildActivity(ActivityAppSpeedStatusInfo.class, intent).setup().get();
        worker.forEach(Runnable::run);
        RecyclerView list = apps.findViewById(R.id.recyclerView);
        // The background work has run, but its result reaches the adapter through the main looper,
        // which has not idled yet.
        assertEquals(0, list.getAdapter().getItemCount());
        idle();
        List<String> rows = rows(apps);
        assertEquals(2, rows.size());
        // The leading empty field is the icon view, which has no text.
        assertTrue(rows.contains(" | Browser | org.example.browser | Down:6 KB/Up:2 KB/Total:8 KB"));
        assertTrue(rows.contains(" | Mail | org.example.mail | Down:1 KB/Up:0 B/Total:1 KB"));
    }

    @Test
    public void appsListIsEmptyOnANewInstall() {
        ActivityAppSpeedStatusInfo apps = Robolectric.buildActivity(ActivityAppSpeedStatusInfo.class).setup().get();
        idle();
        assertTrue(rows(apps).isEmpty());
    }
}
