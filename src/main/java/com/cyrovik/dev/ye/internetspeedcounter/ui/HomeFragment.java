/*
 * A screen that lists network usage per day, read from the "usage" table, newest first, with a
 * 30-day summary row and a total row at the bottom. The list is rebuilt by initializeUsage
 * whenever the view is created, an ACTION_SHOW_DATA broadcast arrives, or a network is picked from
 * the popup menu; networkName and showFrom are the shared state that these paths read. The class
 * also offers static helpers for other code: preference access in the "settings" file, byte-size
 * formatting, permission and system-state checks, and a yes/no dialog. The dialog reports the
 * user's choice to a Handler as WHAT_OK, WHAT_CANCEL or WHAT_HOW_TO.
 */
package com.cyrovik.dev.ye.internetspeedcounter.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.dev.ye.internetspeedcounter.DatabaseHelper;
import com.cyrovik.dev.ye.internetspeedcounter.Modal;
import com.cyrovik.dev.ye.internetspeedcounter.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Parallel arrays: the label resource at index i goes with the language code at the same
     * index, and the first pair uses an empty code. Both arrays must keep the same length and
     * order.
     */
    public static final int[] LANG_ITEMS_TEXT = new int[]{R.string.system_default, R.string.arabic, R.string.english};
    public static final String[] LANG_ITEMS = new String[]{"", "ar", "en"};
    /**
     * Message codes that YesOrNoDialog sends to the caller's Handler. Yes sends WHAT_OK, No sends
     * WHAT_CANCEL and the optional how button sends WHAT_HOW_TO; every Handle class here switches
     * on these values.
     */
    public static int WHAT_OK = 1;
    public static int WHAT_CANCEL = 0;
    public static int WHAT_HOW_TO = 2;
    /**
     * Passed to startActivityForResult and requestPermissions by the static helpers, so results
     * come back to the activity under this code.
     */
    public static int REQUEST_CODE = 55;

    /**
     * Keys into the "settings" shared preferences used through the getPref and setPref helpers.
     * Inside this class only the show-only-days, speed-unit and speed-show keys are read.
     */
    public static String KEY_ENABLE_THE_APP = "KEY_ENABLE_THE_APP";
    public static String KEY_BANDWIDTH_VIEW_FONT_SIZE = "KEY_BANDWIDTH_VIEW_FONT_SIZE";
    public static String KEY_BANDWIDTH_VIEW_TEXT_COLOR = "KEY_BANDWIDTH_VIEW_TEXT_COLOR";
    public static String KEY_BANDWIDTH_VIEW_HOR_GRAVITY = "KEY_BANDWIDTH_VIEW_HOR_GRAVITY";
    public static String KEY_BANDWIDTH_VIEW_VIR_GRAVITY = "KEY_BANDWIDTH_VIEW_VIR_GRAVITY";
    public static String KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_FONT = "KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_FONT";
    public static String KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE = "KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE";
    public static String KEY_BANDWIDTH_VIEW_SPEED_TO_SHOW = "KEY_BANDWIDTH_VIEW_SPEED_TO_SHOW";
    public static String KEY_BANDWIDTH_VIEW_TOTAL_USAGE_TO_SHOW = "KEY_BANDWIDTH_VIEW_TOTAL_USAGE_TO_SHOW";
    public static String KEY_BANDWIDTH_VIEW_BG_COLOR = "KEY_BANDWIDTH_VIEW_BG_COLOR";
    public static String KEY_NOTIFICATION_PRIORITY = "KEY_NOTIFICATION_PRIORITY";
    public static String KEY_APP_LANG = "KEY_APP_LANG";
    public static String KEY_HIDE_EMPTY_DAYS = "KEY_HIDE_EMPTY_DAYS";
    public static String KEY_TODAY_USAGE = "KEY_TODAY_USAGE";
    /**
     * Used both as the settings name that isMobileDataEnabled reads and as the stored network name
     * that onClick replaces with the localized mobile data label.
     */
    public static String MOBILE_DATA_NAME = "mobile_data";
    public static String KEY_SHOW_INTERNET_WINDOW = "KEY_SHOW_INTERNET_WINDOW";
    public static String KEY_SHOW_ONLY_TOTAL_SPEED_INSIDE_WINDOW = "KEY_SHOW_ONLY_TOTAL_SPEED_INSIDE_WINDOW";
    public static String KEY_SHOW_ALL_SPEED_INSIDE_WINDOW = "KEY_SHOW_ALL_SPEED_INSIDE_WINDOW";
    public static String KEY_SHOW_SPEED_UNIT_INSIDE_WINDOW = "KEY_SHOW_SPEED_UNIT_INSIDE_WINDOW";
    public static String KEY_SPEED_SHOW_INSIDE_WINDOW = "KEY_SPEED_SHOW_INSIDE_WINDOW";
    public static String KEY_SAVE_APPS_USAGE = "KEY_SAVE_APPS_USAGE";
    public static String KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY = "KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY";
    public static String KEY_SHOW_ONLY_DAYS_WITH_USAGE = "KEY_SHOW_ONLY_DAYS_WITH_USAGE";
    /**
     * A broadcast with this action and an int EXTRA_DATA makes the list rebuild; see the receiver
     * in onCreateView.
     */
    public static String ACTION_SHOW_DATA = "action.mrk.SHOW_DATA";
    public static String EXTRA_DATA = "extra.mrk.DATA";
    public static String ACTION_START_COUNTING = "action.mrk.START_COUNTING";
    public static String ACTION_START_MONITORING = "action.mrk.START_MONITORING";
    /**
     * Shared by every caller in the process: getUsage writes it and getUnit reads it, so getUnit
     * reports the unit of the most recent getUsage call.
     */
    private static String UNIT = "B";
    private Adapter adapter;
    private AsyncTask asyncTask;

    /**
     * Null means all networks. Otherwise it holds the raw stored network_name, set from the popup
     * menu and used as a LIKE argument in initializeUsage.
     */
    private String networkName = null;
    private AppCompatTextView textViewSelectedNetworkName;
    /**
     * Offset in days from today of the oldest listed day, with today at 0. Only negative values
     * are taken from broadcasts.
     */
    private int showFrom = -25;
    private BroadcastReceiver broadcastReceiver;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        final RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        adapter = new Adapter();
        // The adapter must exist before initializeUsage runs, because initializeUsage fills it
        // directly.
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        textViewSelectedNetworkName = v.findViewById(R.id.textViewSelectedNetworkName);
        // The starting label matches networkName being null, which means all networks.
        textViewSelectedNetworkName.setText(HomeFragment.getResString(getContext(), R.string.all_networks));
        final AppCompatTextView textViewSelectNetworkName = v.findViewById(R.id.textViewSelectNetworkName);
        textViewSelectNetworkName.setOnClickListener(this);
        //initialize
        initializeUsage(showFrom);
        // An intent without EXTRA_DATA is ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SHOW_DATA);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(EXTRA_DATA)) {
                    // A negative extra replaces showFrom; for example -7 lists 8 days. Zero or a
                    // positive value leaves showFrom as it is, but the list is still rebuilt,
                    // which picks up changed preferences.
                    int show = intent.getIntExtra(EXTRA_DATA, showFrom);
                    if (show < 0)
                        showFrom = show;
                    initializeUsage(showFrom);
                }

            }
        };
        // Registered on the activity each time the view is created and unregistered in
        // onDestroyView, so the receiver lives exactly as long as the view.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must stay paired with the registration in onCreateView, or the activity would keep a
        // receiver that points at a destroyed view.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * The parameter shadows the field of the same name. It opens the database, queries one row per
     * calendar day, builds display rows plus a summary and a total, then replaces the adapter
     * contents.
     */
    private void initializeUsage(int showFrom) {
        // When true, days that have no stored row are left out instead of shown with zeros.
        boolean onlyDaysUsage = HomeFragment.getPrefBoolean(getContext(), HomeFragment.KEY_SHOW_ONLY_DAYS_WITH_USAGE, false);
        DatabaseHelper dbH = new DatabaseHelper(getContext(), SQLiteDatabase.OPEN_READWRITE);
        List<Modal> array = new ArrayList<>();
        // total adds up only the listed days. lastUsageDays adds up the last 30 days whatever
        // showFrom is. With showFrom -7 the loop starts at -29: days -29 to -8 feed only the
        // summary, and days -7 to 0 feed both. With showFrom -40, days -40 to -30 are listed and
        // totaled but are outside the summary.
        Modal total = new Modal();
        Modal lastUsageDays = new Modal();
        lastUsageDays.setDate(HomeFragment.getResString(getContext(), R.string.last_30_days));

        lastUsageDays.setNetworkName(networkName);
        total.setDate(HomeFragment.getResString(getContext(), R.string.total));
        Calendar calNow = Calendar.getInstance();
        // The offset of calNow from today in days: it starts at showFrom, or 29 days back when
        // showFrom is later, so that the 30-day summary always covers its 30 days. 0 on today's row.
        int days = Math.min(showFrom, -29);
        calNow.add(Calendar.DAY_OF_YEAR, days);
        Calendar today = Calendar.getInstance();
        // Today's row is found by comparing this formatted string with each row's date.
        String dateToday = getFormattedDate(today);
        // Walks one calendar day at a time up to and including today. The days from showFrom on are
        // listed and added to the total: with showFrom -25 that gives 26 days, from 25 days ago
        // through today. The days before showFrom count only towards the summary.
        while (!calNow.after(today)) {
            boolean shown = days >= showFrom;
            Modal m = new Modal();
            m.setDate(getFormattedDate(calNow));
            m.setNetworkName(networkName);

            String[] args = new String[]{m.getDate()};

            // When a network is selected, a second placeholder is added and args is rebuilt, so
            // the array length always matches the number of ? marks.
            String where = "date LIKE ?";
            if (m.getNetworkName() != null) {
                where = where + " AND network_name LIKE ?";
                args = new String[]{m.getDate(), m.getNetworkName()};
            }
            // Only the first returned row is used for the day.
            ArrayList<Modal> rows = dbH.get("usage"
                    , where
                    , args
                    , "1", null, "date");
            boolean addUsage = false;
            if (!rows.isEmpty()) {

                addUsage = shown;
                // From here m is the stored row, so the network name and date shown come from the
                // database rather than from the fresh Modal.
                m = rows.get(0);
                // A day's total is its summed download plus summed upload. The down and up fields
                // are added to the totals separately and do not feed dayTotal.
                double dayTotal = m.getSumDown() + m.getSumUp();

                //Add to total
                if (shown) {
                    // Down and up are accumulated along with the sums, so the total row carries
                    // all five figures.
                    total.setTotal(total.getTotal() + dayTotal);
                    total.setDown(total.getDown() + m.getDown());
                    total.setUp(total.getUp() + m.getUp());
                    total.setSumDown(total.getSumDown() + m.getSumDown());
                    total.setSumUp(total.getSumUp() + m.getSumUp());
                }
                // The adapter reads getTotal for the total column, so each day row needs dayTotal
                // stored on it.
                m.setTotal(dayTotal);
                // The summary sums the days that lie in the last 30 days: today and the 29 days
                // before.
                if (days > -30) {
                    lastUsageDays.setTotal(lastUsageDays.getTotal() + dayTotal);
                    lastUsageDays.setDown(lastUsageDays.getDown() + m.getDown());
                    lastUsageDays.setUp(lastUsageDays.getUp() + m.getUp());
                    lastUsageDays.setSumDown(lastUsageDays.getSumDown() + m.getSumDown());
                    lastUsageDays.setSumUp(lastUsageDays.getSumUp() + m.getSumUp());
                }

            } else if (!onlyDaysUsage) {
                // The fresh Modal, with zero values and the formatted date, is listed as an empty
                // day.
                addUsage = shown;
            }

            if (addUsage) {
                // When today's row is reached, the 30-day summary row is added just before it, so
                // after the reversal it appears directly below today. It is only added if today's
                // row is itself added. With onlyDaysUsage set and no usage today, the summary row
                // is never shown.
                if (m.getDate().equals(dateToday)) {
                    // Only the label changes; the date string was already used for the query.
                    m.setDate(HomeFragment.getResString(getContext(), R.string.today));
                    array.add(lastUsageDays);
                }

                array.add(m);
            }
            // Calendar rolls over month and year ends, so the walk never skips or repeats a day.
            calNow.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        // The database is closed before the adapter is touched; the rows are already held in
        // memory.
        dbH.close();
        adapter.clear();
        // array runs oldest first, so it is added in reverse. For example, days A and B, then the
        // summary, then Today become Today, summary, B, A, and the total row is appended last.
        for (int i = array.size() - 1; i >= 0; --i) {
            adapter.add(array.get(i));
        }
        adapter.add(total);
        // The Adapter's add and clear methods do not notify the RecyclerView themselves, so this
        // full refresh is required.
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches by fully qualified class name against every running service the ActivityManager
     * reports, and returns on the first match.
     */
    public static boolean isServiceRunning(Context context, Class<?> c) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
        for (int h = 0; h < runningServiceInfos.size(); ++h) {
            ActivityManager.RunningServiceInfo info = runningServiceInfos.get(h);
            if (info.service.getClassName().equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one Modal per started running service, holding its uid and its foreground and started
     * flags. A uid appears once for each started service it has, so duplicates are possible.
     */
    public static List<Modal> getAllInstalledAppsModals(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<Modal> uidList = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo m : runningServiceInfos) {

            if (m.started) {
                Modal mm = new Modal();
                mm.setForeground(m.foreground);
                mm.setStarted(m.started);
                mm.setId(m.uid);
                uidList.add(mm);
            }
        }
        return uidList;
    }

    /**
     * Same filter as above, but returns the service info objects themselves and logs their count.
     */
    public static List<ActivityManager.RunningServiceInfo> getAllRunningServices(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo m : runningServiceInfos) {
            if (m.started) {
                list.add(m);
            }
        }
        Log.i(context.getClass().getName(), "runningServiceInfos:" + list.size());
        return list;
    }

    /**
     * Same filter, giving only uids, with duplicates possible.
     */
    public static List<Integer> getAllRunningServicesUid(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<Integer> uidList = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo m : runningServiceInfos) {
            if (m.started)
                uidList.add(m.uid);
        }
        return uidList;
    }

    /**
     * Maps uid to package name for enabled apps. Apps that share a uid keep only the package seen
     * last.
     */
    public static HashMap<Integer, String> getAllInstalledAppsUidAndPkg(Context context) {
        PackageManager pm = context.getPackageManager();
        HashMap<Integer, String> uidPkgHash = new HashMap<>();
        List<ApplicationInfo> info = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo m : info) {
            if (!m.enabled) {
                continue;
            }
            uidPkgHash.put(m.uid, m.packageName);
        }
        return uidPkgHash;
    }


    /**
     * Keeps enabled installed apps whose uid is above 1024.
     */
    public static List<ApplicationInfo> getAllRunningApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        List<ApplicationInfo> packages
                = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo m : packages) {
            if (!m.enabled) {
                continue;
            }
            if (m.uid <= 1024) {
                continue;
            }
            apps.add(m);
        }
        return apps;
    }

    /**
     * On any exception, such as an unknown resource id, it returns the fixed placeholder "N/L"
     * instead of throwing.
     */
    public static String getString(Context context, int resID) {
        try {
            return context.getResources().getString(resID);
        } catch (Exception e) {
            return "N/L";
        }

    }

    /**
     * API 17 and above read the Global table and older versions read Secure. A missing setting
     * reads as 0, so only a stored 1 counts as enabled.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mobileDataEnabled = Settings.Global.getInt(context.getContentResolver()
                    , MOBILE_DATA_NAME, 0) == 1;
        else {
            mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver()
                    , MOBILE_DATA_NAME, 0) == 1;
        }
        return mobileDataEnabled;
    }

    public static boolean isWifiEnabled(Context context) {
        // Uses the application context to get the WifiManager rather than the caller's context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    /**
     * Gives year/month/day with the month turned from Calendar's 0-based value to 1-based and no
     * zero padding. initializeUsage matches stored rows against this exact string, so the format
     * has to match the stored dates.
     */
    public static String getFormattedDate(Calendar c) {
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Below API 23 the overlay permission has no runtime check here, so true is returned.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(context);
        return true;
    }

    /**
     * Reports whether this app's own package is exempt from battery optimizations.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Only MODE_ALLOWED counts as access. MODE_DEFAULT and MODE_IGNORED both return false.
     */
    public static boolean canAccessAppUsage(Context c) {
        AppOpsManager appOpsManager = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), c.getPackageName());
        Log.i(c.getClass().getName(), "check:" + mode);
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Show activity for allowing draw over apps permission
     */
    public static void showCanDrawActivity(final AppCompatActivity c) {
        // On WHAT_OK it opens the overlay permission screen for this package. Cancel does nothing.
        class Handle extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == HomeFragment.WHAT_OK) {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + c.getPackageName()));
                    c.startActivityForResult(intent, HomeFragment.REQUEST_CODE);

                }
            }
        }
        // Opened without the how button.
        YesOrNoDialog ad = new YesOrNoDialog(c, 0);
        ad.show(R.string.allow_draw_over_apps, R.string.in_order_to_show_speed_on_screen
                , new Handle(), false);
    }

    /**
     * Show activity for usage access permission
     */
    public static void showAccessAppUsageActivity(final AppCompatActivity c) {
        // On WHAT_OK it opens the general usage-access settings list, which is not aimed at one
        // package.
        class Handle extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == HomeFragment.WHAT_OK) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    c.startActivityForResult(intent, HomeFragment.REQUEST_CODE);
                }
            }
        }
        YesOrNoDialog ad = new YesOrNoDialog(c, 0);
        ad.show(R.string.access_apps_usage_permission_title, R.string.access_to_apps_usage_permission_msg
                , new Handle(), false);
    }

    /**
     * Show dialog for ignore battery optimizations
     */
    public static void showBatteryOptimizationDialog(final AppCompatActivity c) {
        // WHAT_OK opens the battery optimization settings list, on API 23 and above only.
        // WHAT_HOW_TO shows an explanation dialog whose Ok button sends WHAT_OK back to this same
        // handler, so the explanation also ends on the settings screen.
        class Handle extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == HomeFragment.WHAT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        c.startActivity(i);
                    }

                } else if (msg.what == HomeFragment.WHAT_HOW_TO) {
                    // Builds its view inside show, so each call inflates a new layout.
                    class Dialog extends AlertDialog {

                        protected Dialog(Context context, int themeResId) {
                            super(context, themeResId);
                        }

                        @Override
                        public void show() {
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ignore_optimization_how, null);

                            final AppCompatButton buttonOk = view.findViewById(R.id.buttonOk);
                            buttonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Sends WHAT_OK to the enclosing Handle instance, which
                                    // handles it as if Yes had been pressed.
                                    sendEmptyMessage(HomeFragment.WHAT_OK);
                                    Dialog.this.dismiss();
                                }
                            });
                            // The view must be set before super.show, or the dialog appears
                            // without it.
                            setView(view);
                            super.show();
                        }
                    }
                    Dialog dd = new Dialog(c, 0);
                    dd.show();
                }
            }
        }
        YesOrNoDialog ad = new YesOrNoDialog(c, 0);
        // This is the only caller here that passes true, so only this dialog shows the how button.
        ad.show(R.string.ignore_power_permision_title, R.string.ignore_power_permission_msg, new Handle(), true);
    }

    /**
     * Show a dialog with yes or no options
     */
    public static void showYesOrNoDialog(final Context c, final Handler h, int title, int msg) {
        // The choice reaches h as WHAT_OK or WHAT_CANCEL, since showHow is false.
        YesOrNoDialog ad = new YesOrNoDialog(c, 0);
        ad.show(title, msg, h, false);
    }

    /**
     * Asks only for permissions that are currently denied. If none are denied, no dialog appears.
     */
    public static void grantPermissions(final Activity c, String[] permissions) {
        List<String> permList = new ArrayList<>();
        for (String s : permissions) {
            if (c.checkSelfPermission(s) == PackageManager.PERMISSION_DENIED) {
                permList.add(s);
            }
        }
        if (!permList.isEmpty()) {
            class Handle extends Handler {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == HomeFragment.WHAT_OK) {
                        // The captured list is copied into the array form that requestPermissions
                        // needs.
                        String[] perms = new String[permList.size()];
                        for (int i = 0; i < permList.size(); ++i) {
                            perms[i] = permList.get(i);
                        }
                        // Results arrive in the activity's onRequestPermissionsResult under
                        // REQUEST_CODE.
                        c.requestPermissions(perms, REQUEST_CODE);
                    }
                }
            }
            showYesOrNoDialog(c, new Handle(), R.string.grant_permissions, R.string.grant_the_folowing_permissions);
        }
    }

    /**
     * Works like getString: on any exception the fixed placeholder is returned.
     */
    public static String getResString(Context context, int res) {
        String s = "N/L";
        try {
            s = context.getResources().getString(res);
        } catch (Exception e) {
        }
        return s;
    }

    public static AppCompatTextView getTextViewForSpeedWin(Context context, int color, Typeface typeface, float textSize) {
        AppCompatTextView textView = new AppCompatTextView(context);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        // The size is taken in sp, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return textView;
    }

    /**
     * The pref value is a menu item id, and any id other than the three checked falls back to the
     * total speed. For example, down 2048 and up 1024 in total mode with units on: getUsage(3072)
     * gives "3", and getUnit then gives "KB", so the result is "3KB" with no space, unlike
     * getUnitAndUsage.
     */
    public static String getSpeedForSpeedWindow(Context context, double down, double up) {
        String speedText = "";
        boolean showUnit = HomeFragment.getPrefBoolean(context, HomeFragment.KEY_SHOW_SPEED_UNIT_INSIDE_WINDOW, true);
        int what = HomeFragment.getPrefInt(context, HomeFragment.KEY_SPEED_SHOW_INSIDE_WINDOW, R.id.action_total_speed);
        if (what == R.id.action_up_and_down_speed) {
            if (showUnit) {
                String d = HomeFragment.getString(context, R.string.down), u = HomeFragment.getString(context, R.string.up);
                // Each value carries its own unit here, in the form "2 KB".
                speedText = d + ":" + HomeFragment.getUnitAndUsage(down) +
                        "  " + u + ":" + HomeFragment.getUnitAndUsage(up);
            } else {
                String d = HomeFragment.getString(context, R.string.down), u = HomeFragment.getString(context, R.string.up);
                // Values are shown without any unit.
                speedText = d + ":" + HomeFragment.getUsage(down) + "  " + u + ":" + HomeFragment.getUsage(up);
            }
            // units are already part of each value here
            showUnit = false;

        } else if (what == R.id.action_down_speed) {
            speedText = HomeFragment.getUsage(down);
        } else if (what == R.id.action_up_speed) {
            speedText = HomeFragment.getUsage(up);

        } else {
            speedText = HomeFragment.getUsage(down + up);
        }
        // getUnit returns the unit set by the getUsage call in the branch above, so nothing that
        // calls getUsage may run between them.
        if (showUnit) {
            speedText = speedText + HomeFragment.getUnit();
        }
        return speedText;
    }

    /**
     * Every preference helper uses the same private "settings" file. The setters use commit, which
     * writes synchronously and returns whether the write succeeded.
     */
    public static boolean setPrefBoolean(Context c, String key, boolean val) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, val).commit();
    }

    public static boolean getPrefBoolean(Context c, String key, boolean defVal) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(key, defVal);
    }


    public static boolean setPrefString(Context c, String key, String val) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, val).commit();
    }

    public static String getPrefString(Context c, String key, String defVal) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, defVal);
    }

    public static boolean setPrefLong(Context c, String key, long val) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong(key, val).commit();
    }

    public static long getPrefLong(Context c, String key, long defVal) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong(key, defVal);
    }

    public static boolean setPrefFloat(Context c, String key, float val) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putFloat(key, val).commit();
    }

    public static float getPrefFloat(Context c, String key, float defVal) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat(key, defVal);
    }

    public static boolean setPrefInt(Context c, String key, int val) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(key, val).commit();
    }

    public static int getPrefInt(Context c, String key, int defVal) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt(key, defVal);
    }

    /**
     * Deleting the key makes the getters return their default values again.
     */
    public static boolean removePrefKey(Context c, String key) {

        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the task with interruption allowed, unless it is null or was already cancelled.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
        }
    }

    /**
     * Divides by 1024 while the value is at least 1024 and steps the unit up each time. The result
     * is rounded up to two decimals in the default locale. For example, 1500000 becomes 1464.84
     * and then 1.4305, which is shown as "1.44 MB"; 1536 is shown as "1.5 KB".
     */
    public static String getUnitAndUsage(double usage) {
        int counter = 0;
        String unit = "B";
        while (usage >= 1024) {
            usage = usage / 1024;
            ++counter;
            if (counter == 1) {
                unit = "KB";
                continue;
            } else if (counter == 2) {
                unit = "MB";
                continue;
            } else if (counter == 3) {
                unit = "GB";
                continue;
            } else if (counter == 4) {
                unit = "TB";
                continue;
            }
        }
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setMaximumFractionDigits(2);
        f.setRoundingMode(RoundingMode.CEILING);
        return f.format(usage) + " " + unit;
    }

    /**
     * Same scaling as getUnitAndUsage, but the unit is stored in the static UNIT instead of being
     * appended. Callers must read it with getUnit right after this call.
     */
    public static String getUsage(double usage) {
        int counter = 0;
        UNIT = "B";
        while (usage >= 1024) {
            usage = usage / 1024;
            ++counter;
            if (counter == 1) {
                UNIT = "KB";
                continue;
            } else if (counter == 2) {
                UNIT = "MB";
                continue;
            } else if (counter == 3) {
                UNIT = "GB";
                continue;
            } else if (counter == 4) {
                UNIT = "TB";
                continue;
            }
        }
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setMaximumFractionDigits(2);
        f.setRoundingMode(RoundingMode.CEILING);
        return f.format(usage);
    }

    public static String getUnit() {
        return UNIT;
    }

    /**
     * The first menu item has the condensed title "null", which marks all networks. Every other
     * item carries the raw stored network name in its condensed title and a display title with
     * double quotes removed.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textViewSelectNetworkName) {
            PopupMenu p = new PopupMenu(v.getContext(), v);
            Menu menu = p.getMenu();
            DatabaseHelper dbHelper = new DatabaseHelper(v.getContext(), SQLiteDatabase.OPEN_READONLY);
            ArrayList<Modal> networks = dbHelper.get("usage", null
                    , null, null, null, "network_name");
            menu.add(getResString(v.getContext(), R.string.all_networks)).setTitleCondensed("null");
            for (Modal m : networks) {
                String mName = m.getNetworkName().replaceAll("[\"]", "");
                if (mName.equals(MOBILE_DATA_NAME)) {
                    // Only the display title is localized; the condensed title keeps the raw name
                    // used for filtering.
                    mName = HomeFragment.getResString(v.getContext(), R.string.mobile_data);
                }
                menu.add(mName).setTitleCondensed(m.getNetworkName());
            }
            // Rows are read into memory before the close, so the menu does not need the database
            // afterwards.
            dbHelper.close();
            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    CharSequence s = item.getTitleCondensed();
                    // networkName is reset first, so the all-networks item leaves it null.
                    networkName = null;
                    if (s != "null") {
                        networkName = s.toString();
                    }
                    textViewSelectedNetworkName.setText(item.getTitle());
                    // The list is rebuilt with the new filter and the current showFrom.
                    initializeUsage(showFrom);
                    return false;
                }
            });
            p.show();
        }
    }

    /**
     * Holds the rows shown in the list. add, addAll, remove and clear do not notify the
     * RecyclerView, so callers must call notifyDataSetChanged after them.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private ArrayList<Modal> modalArrayList = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_usage_data, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Down and up show the summed values, and total shows getTotal, which initializeUsage
            // set to sumDown plus sumUp for day rows and filled in for the summary and total rows.
            Modal m = getItem(i);
            String d = m.getDate();
            viewHolder.textViewDate.setText(d);
            String down = HomeFragment.getUnitAndUsage(m.getSumDown());
            viewHolder.textViewDown.setText(down);
            String up = HomeFragment.getUnitAndUsage(m.getSumUp());
            viewHolder.textViewUp.setText(up);
            String total = HomeFragment.getUnitAndUsage(m.getTotal());
            viewHolder.textViewTotal.setText(total);

        }

        @Override
        public int getItemCount() {
            return modalArrayList.size();
        }

        public Modal getItem(int i) {
            return modalArrayList.get(i);
        }

        public void add(Modal m) {
            modalArrayList.add(m);
        }

        public void addAll(ArrayList<Modal> modals) {
            modalArrayList.addAll(modals);
        }

        public void remove(Modal m) {
            modalArrayList.remove(m);
        }

        public void remove(int i) {
            modalArrayList.remove(i);
        }

        public void clear() {
            modalArrayList.clear();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Looked up once per holder and reused when rows are recycled.
             */
            private AppCompatTextView textViewDate, textViewDown, textViewUp, textViewTotal;

            public ViewHolder(@NonNull View v) {
                super(v);
                textViewDate = v.findViewById(R.id.textViewDate);
                textViewDown = v.findViewById(R.id.textViewDown);
                textViewUp = v.findViewById(R.id.textViewUp);
                textViewTotal = v.findViewById(R.id.textViewTotal);

            }
        }
    }

    /**
     * An AlertDialog with a custom layout. Each button sends one message to the given Handler and
     * then dismisses the dialog.
     */
    private static class YesOrNoDialog extends AlertDialog {

        protected YesOrNoDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        public void show(int title, int msg, final Handler h, boolean showHow) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_yes_or_no, null);
            AppCompatTextView textViewTitle = v.findViewById(R.id.textViewTitle);
            AppCompatTextView textViewMsg = v.findViewById(R.id.textViewMsg);
            // The how button is made visible and wired only when showHow is true.
            if (showHow) {
                AppCompatButton buttonHow = v.findViewById(R.id.buttonHow);
                buttonHow.setVisibility(View.VISIBLE);
                buttonHow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        h.sendEmptyMessage(WHAT_HOW_TO);
                        YesOrNoDialog.this.dismiss();
                    }
                });
            }
            final AppCompatButton buttonNo = v.findViewById(R.id.buttonNo);
            final AppCompatButton buttonYes = v.findViewById(R.id.buttonYes);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    h.sendEmptyMessage(WHAT_CANCEL);
                    YesOrNoDialog.this.dismiss();
                }
            });
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    h.sendEmptyMessage(WHAT_OK);
                    YesOrNoDialog.this.dismiss();
                }
            });
            textViewTitle.setText(getResString(getContext(), title));
            textViewMsg.setText(getResString(getContext(), msg));
            // Not cancelable, so back presses and outside touches don't close it; it closes only
            // through its buttons.
            setCancelable(false);
            setView(v);
            // Calls the inherited no-argument show after setView, so the custom layout is used.
            show();
        }

    }
}
