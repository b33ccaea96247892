/*
 * Measures network traffic once per second while a Wi-Fi or mobile connection is active, shows the
 * speed in an ongoing foreground notification and an optional floating overlay, and adds the bytes
 * to per-day, per-network rows in a database. onStartCommand loads the display preferences and
 * polls every 2 seconds for a connected network, and the first success calls startCounting.
 * startCounting takes baseline byte counters, builds the notification and schedules a one-second
 * tick that turns counter differences into speeds, stores them and refreshes the notification.
 * Every fifth tick may launch TaskAppsUsage to store per-app usage in the background. The shared
 * stop flag, set in onDestroy, ends both repeating runnables, and onDestroy also removes the
 * overlay and broadcasts to MyReceiver so monitoring starts again.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.NotificationCompat;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MyService extends Service {
    /**
     * Notification id shared by startForeground and every notify call, so each tick replaces the
     * foreground notification rather than posting a new one.
     */
    private int id = 55852;
    /**
     * Set only in onDestroy; the connection-check runnable and the tick runnable both test it
     * first and return without reposting, which ends their loops.
     */
    private boolean stop = false;
    private boolean showInternetSpeedWindow = true;
    private boolean showOnlyTotalSpeedInsideWindow = true;
    private boolean showDownUpTotalUsageSeparately = true;
    private boolean saveAppsUsage = false;

    private float bandwidthViewFontSize = 12;
    private Typeface bandwidthViewTextTypeFace;
    private int bandwidthViewBackgroundColor = Color.WHITE;
    private int bandwidthViewPadding = 5;
    private int bandwidthViewTextColor = Color.BLACK;
    private int bandwidthViewVirGravity = Gravity.TOP;
    private int bandwidthViewHorGravity = Gravity.RIGHT;
    /**
     * Holds a menu item id while preferences are read, then becomes a NotificationCompat priority
     * through getNotificationPriorityFromId.
     */
    private int notificationPriority = R.id.action_highest;
    /**
     * Menu item id compared in the tick to choose which speeds go in the notification title; ids
     * that match no branch show both down and up.
     */
    private int bandwidthViewSpeedToShow = R.id.action_up_and_down_speed;
    /**
     * Menu item id that picks between today's total over all networks and the current network's
     * usage for the notification text.
     */
    private int bandwidthViewTotalUsageToShow = R.id.action_show_total_from_current_network;


    private WindowManager windowManager;
    private NotificationManager notificationManager;

    private AppCompatTextView appCompatTextView;
    private LinearLayoutCompat linearLayoutCompatWindowManager;

    private ConnectivityManager connectivityManager;
    private NetworkStatsManager networkStatsManager;
    private String connectedNetwork;
    /**
     * Passed to querySummary by TaskAppsUsage; the tick sets it to TYPE_MOBILE when counting
     * mobile data.
     */
    private int networkType = ConnectivityManager.TYPE_WIFI;
    /**
     * -1 marks a missing reading and makes startCounting stop the service. After each tick these
     * hold the last counter readings, so the next difference covers only the following second.
     */
    private long startTotalRxBytes = -1;
    private long startTotalTxBytes = -1;

    /**
     * Created in startCounting before its method returns, while the first tick is posted with a
     * 1000 ms delay on the same looper, so the tick always finds it set.
     */
    private NotificationCompat.Builder builder;
    private PackageManager packageManager;
    private DatabaseHelper databaseHelper;
    private Handler handlerCheckConnection;

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        stopService(new Intent(this, ServiceConnectionStateMonitor.class));

        // Overlay permission is the default for the preference. startCounting also checks the
        // permission again before adding the window.
        showInternetSpeedWindow = HomeFragment.canDrawOverlays(getBaseContext());
        // The stored preference wins over the permission-based default; the default applies only
        // when nothing is stored.
        showInternetSpeedWindow = HomeFragment.getPrefBoolean(getBaseContext(), HomeFragment.KEY_SHOW_INTERNET_WINDOW, showInternetSpeedWindow);
        showOnlyTotalSpeedInsideWindow = HomeFragment.getPrefBoolean(getBaseContext(), HomeFragment.KEY_SHOW_ONLY_TOTAL_SPEED_INSIDE_WINDOW, showOnlyTotalSpeedInsideWindow);
        //Show Down Up usage separately.
        showDownUpTotalUsageSeparately = HomeFragment.getPrefBoolean(this, HomeFragment.KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY, showDownUpTotalUsageSeparately);

        bandwidthViewFontSize = HomeFragment.getPrefFloat(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_FONT_SIZE, bandwidthViewFontSize);
        bandwidthViewBackgroundColor = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_BG_COLOR, bandwidthViewBackgroundColor);
        bandwidthViewTextColor = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_COLOR, bandwidthViewTextColor);
        int bandwidthViewTextTypeFaceStyle = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE, Typeface.NORMAL);
        String bandwidthViewTextTypeFaceName = HomeFragment.getPrefString(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_FONT, "DEFAULT");
        // Builds the typeface from a stored family name and style, with "DEFAULT" as the fallback
        // family name.
        bandwidthViewTextTypeFace = Typeface.create(bandwidthViewTextTypeFaceName, bandwidthViewTextTypeFaceStyle);
        bandwidthViewVirGravity = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_VIR_GRAVITY, bandwidthViewVirGravity);
        bandwidthViewHorGravity = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_HOR_GRAVITY, bandwidthViewHorGravity);
        notificationPriority = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_NOTIFICATION_PRIORITY, notificationPriority);
        // Converts the stored menu id into a priority, for example action_low becomes
        // PRIORITY_LOW, and any id not listed falls back to PRIORITY_MAX.
        notificationPriority = getNotificationPriorityFromId(notificationPriority);
        bandwidthViewSpeedToShow = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_SPEED_TO_SHOW, bandwidthViewSpeedToShow);
        bandwidthViewTotalUsageToShow = HomeFragment.getPrefInt(getBaseContext(), HomeFragment.KEY_BANDWIDTH_VIEW_TOTAL_USAGE_TO_SHOW, bandwidthViewTotalUsageToShow);

        saveAppsUsage = HomeFragment.getPrefBoolean(getBaseContext(), HomeFragment.KEY_SAVE_APPS_USAGE, saveAppsUsage);
        // NetworkStatsManager exists only from API 23, so on older devices this field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkStatsManager = getSystemService(NetworkStatsManager.class);
        }
        packageManager = getPackageManager();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        windowManager = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);

        // Opened read/write here and closed in onDestroy; the tick and TaskAppsUsage both use this
        // one helper.
        databaseHelper = new DatabaseHelper(getBaseContext(), SQLiteDatabase.OPEN_READWRITE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Runs on the main looper, so the checks and the overlay updates they lead to happen on
        // the UI thread.
        handlerCheckConnection = new Handler(getMainLooper());
        Runnable runnableCheckConnection = new Runnable() {
            // Counts runs of this runnable. The 300th run returns at once, so at most 299 checks
            // about 2 s apart (roughly ten minutes) are made, and then polling ends without
            // stopping the service.
            private int counter = 0;

            @Override
            public void run() {
                counter += 1;
                if (stop || counter >= 300) return;
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                if (activeNetwork != null && activeNetwork.isConnected()) {
                    Log.i(getClass().getName(), "activeNetwork != null");
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.i(getClass().getName(), "TYPE_WIFI");
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager.isWifiEnabled()) {
                            WifiInfo currentWifi = wifiManager.getConnectionInfo();
                            if (currentWifi != null) {
                                // The SSID becomes the network name used as a key in the usage
                                // rows. The return skips the repost, so polling ends once counting
                                // starts.
                                connectedNetwork = currentWifi.getSSID();
                                startCounting();
                                return;
                            }
                        }
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.i(getClass().getName(), "TYPE_MOBILE");
                        // Mobile data is stored under a fixed name rather than a per-operator
                        // name.
                        connectedNetwork = HomeFragment.MOBILE_DATA_NAME;
                        startCounting();
                        return;
                    }
                } else {
                    Log.i(getClass().getName(), "activeNetwork == null");
                }
                // With neither mobile data nor Wi-Fi enabled, the service stops itself, and
                // onDestroy's broadcast hands control back to MyReceiver. Otherwise it tries again
                // in 2 seconds.
                if (!HomeFragment.isMobileDataEnabled(getBaseContext()) && !HomeFragment.isWifiEnabled(getBaseContext()))
                    stopSelf();
                else handlerCheckConnection.postDelayed(this, 2000);
            }
        };
        handlerCheckConnection.post(runnableCheckConnection);
        // START_NOT_STICKY keeps the system from recreating the service after it is killed;
        // restarts come from MyReceiver instead.
        return START_NOT_STICKY;
    }

    /**
     * Called from the connection-check runnable once a network is known. It sets the baselines,
     * schedules the tick, builds the notification, adds the overlay if allowed and enters the
     * foreground.
     */
    private void startCounting() {

        if (connectedNetwork != null) {
            // Mobile data reads the mobile-only counters, and every other network reads the device
            // totals. The tick below must use the same choice, or the deltas would mix two
            // counters.
            if (connectedNetwork.equals(HomeFragment.MOBILE_DATA_NAME)) {
                startTotalRxBytes = TrafficStats.getMobileRxBytes();
                startTotalTxBytes = TrafficStats.getMobileTxBytes();
            } else {
                startTotalRxBytes = TrafficStats.getTotalRxBytes();
                startTotalTxBytes = TrafficStats.getTotalTxBytes();
            }
        }

        // A -1 remains when connectedNetwork was null, or when TrafficStats reports UNSUPPORTED
        // (-1) for the counter, and with no baseline no deltas can be computed.
        if (startTotalRxBytes == -1 || startTotalTxBytes == -1) {
            stopSelf();
            return;
        }

        // The first tick is delayed 1000 ms, so its delta already spans about one second, and the
        // builder created below exists before it runs.
        Handler handlerShowDownAndUp = new Handler(getMainLooper());
        handlerShowDownAndUp.postDelayed(new Runnable() {
            private int tick = 0;


            @Override
            public void run() {
                if (stop) return;

                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // A lost active network, or a switch between Wi-Fi and mobile data, ends the
                // service. onDestroy then broadcasts ACTION_START_MONITORING, which hands control
                // back to the receiver, and counting starts again on the new network.
                if (connectedNetwork == null || activeNetwork == null || activeNetwork.getType()
                        == (connectedNetwork.equals(HomeFragment.MOBILE_DATA_NAME) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE)) {
                    stopSelf();
                    return;
                }
                long mDownload;
                long mUpload;
                String netName = connectedNetwork;
                if (netName.equals(HomeFragment.MOBILE_DATA_NAME)) {
                    mDownload = TrafficStats.getMobileRxBytes();
                    mUpload = TrafficStats.getMobileTxBytes();
                    // Recorded here for TaskAppsUsage, which queries statistics for this network
                    // type.
                    networkType = ConnectivityManager.TYPE_MOBILE;
                } else {
                    mDownload = TrafficStats.getTotalRxBytes();
                    mUpload = TrafficStats.getTotalTxBytes();
                }
                // Bytes moved since the last reading. For example, 1,000,000 before and 1,250,000
                // now gives 250,000, and because ticks are about 1000 ms apart that number is also
                // shown as the per-second speed.
                double down = mDownload - startTotalRxBytes;
                double up = mUpload - startTotalTxBytes;
                Calendar calendar = Calendar.getInstance();
                String date = HomeFragment.getFormattedDate(calendar);
                // Selects today's row for this network, with the date string formatted by
                // HomeFragment.getFormattedDate.
                String whereClause = "date LIKE ?  AND network_name LIKE ?";
                String[] whereArgs = new String[]{date, connectedNetwork};
                ArrayList<Modal> history = databaseHelper.get("usage", whereClause, whereArgs, "1", null, null);
                Modal modal = null;
                // With no row yet, this tick's deltas start the row and modal stays null, so this
                // tick refreshes only the icon. Otherwise the deltas are added to the stored
                // totals.
                if (history.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put("date", date);
                    values.put("network_name", connectedNetwork);
                    values.put("down", down);
                    values.put("up", up);
                    databaseHelper.insert("usage", values);
                } else {
                    modal = history.get(0);
                    ContentValues values = new ContentValues();
                    // modal holds the values read before this update. For example, stored down
                    // 5,000,000 plus delta 250,000 writes 5,250,000, while the notification text
                    // below still shows 5,000,000.
                    values.put("down", modal.getDown() + down);
                    values.put("up", modal.getUp() + up);
                    databaseHelper.update("usage", values, whereClause, whereArgs);
                }
                if (modal != null) {
                    String contentText;
                    if (bandwidthViewTotalUsageToShow == R.id.action_show_total_from_all_networks) {
                        String whereClause2 = "date LIKE ?";
                        String[] whereArgs2 = new String[]{date};
                        // Reads today's rows across all networks and uses their summed down and
                        // up. A row with today's date was just found, so usage.get(0) has at least
                        // that row to return.
                        ArrayList<Modal> usage = databaseHelper.get("usage", whereClause2, whereArgs2, "1", null, "date");
                        Modal finalUsage = usage.get(0);
                        if (showDownUpTotalUsageSeparately) {
                            contentText = HomeFragment.getResString(getBaseContext(), R.string.today_usage) + ":";
                            contentText += HomeFragment.getString(getBaseContext(), R.string.down) + ":" + HomeFragment.getUnitAndUsage(finalUsage.getSumDown());
                            contentText += "  " + HomeFragment.getString(getBaseContext(), R.string.up) + ":" + HomeFragment.getUnitAndUsage(finalUsage.getSumUp());
                        } else {
                            double downAndUp = finalUsage.getSumDown() + finalUsage.getSumUp();
                            contentText = HomeFragment.getResString(getBaseContext(), R.string.today_usage) + ":" + HomeFragment.getUnitAndUsage(downAndUp);
                        }
                    } else {
                        if (showDownUpTotalUsageSeparately) {
                            String displayedNetworkName = modal.getNetworkName();
                            // Network names are cut to 12 characters to save room: a 15-character
                            // SSID shows its first 12 characters, and shorter names stay whole.
                            displayedNetworkName = displayedNetworkName.length() >= 12 ? displayedNetworkName.substring(0, 12) : displayedNetworkName;
                            contentText = displayedNetworkName + ":";
                            contentText += HomeFragment.getString(getBaseContext(), R.string.down) + ":" + HomeFragment.getUnitAndUsage(modal.getDown());
                            contentText += "  " + HomeFragment.getString(getBaseContext(), R.string.up) + ":" + HomeFragment.getUnitAndUsage(modal.getUp());
                        } else {
                            double downAndUp = modal.getDown() + modal.getUp();
                            contentText = modal.getNetworkName() + ":" + HomeFragment.getUnitAndUsage(downAndUp);
                        }
                    }
                    builder.setContentText(contentText);
                    String contentTitle;
                    // The title shows per-second amounts from this tick's deltas. The final else
                    // covers action_up_and_down_speed and any other id.
                    if (bandwidthViewSpeedToShow == R.id.action_down_speed) {
                        contentTitle = HomeFragment.getString(getBaseContext(), R.string.down) + ":";
                        contentTitle += HomeFragment.getUnitAndUsage(down);
                    } else if (bandwidthViewSpeedToShow == R.id.action_up_speed) {
                        contentTitle = "  " + HomeFragment.getString(getBaseContext(), R.string.up) + ":";
                        contentTitle += HomeFragment.getUnitAndUsage(up);
                    } else if (bandwidthViewSpeedToShow == R.id.action_total_speed) {
                        contentTitle = HomeFragment.getString(getBaseContext(), R.string.total_speed) + ":";
                        contentTitle += HomeFragment.getUnitAndUsage(down + up);
                    } else {
                        contentTitle = HomeFragment.getString(getBaseContext(), R.string.down) + ":";
                        contentTitle += HomeFragment.getUnitAndUsage(down);
                        contentTitle += "  " + HomeFragment.getString(getBaseContext(), R.string.up) + ":";
                        contentTitle += HomeFragment.getUnitAndUsage(up);
                    }

                    builder.setContentTitle(contentTitle);
                    // The text view exists only after showSpeedWindow ran, and it is updated only
                    // while visible.
                    if (appCompatTextView != null && appCompatTextView.getVisibility() == View.VISIBLE) {
                        String speed = HomeFragment.getSpeedForSpeedWindow(getBaseContext(), down, up);
                        appCompatTextView.setText(speed);
                    }
                }

                // The large icon shows this tick's combined down and up bytes, drawn as text into
                // a bitmap.
                String usageForIconText = HomeFragment.getUsage(down + up);
                builder.setLargeIcon(getTextIcon(getBaseContext(), usageForIconText).getBitmap());
                // Posting under the foreground id replaces the current notification, and
                // setOnlyAlertOnce keeps these once-a-second updates from alerting again.
                notificationManager.notify(id, builder.build());
                // Moving the baseline to the current readings keeps the next delta from counting
                // these bytes a second time.
                startTotalRxBytes = mDownload;
                startTotalTxBytes = mUpload;
                // Every fifth tick records the apps' usage of the five seconds that TaskAppsUsage
                // queries.
                if (saveAppsUsage && ++tick % 5 == 0)
                    new TaskAppsUsage().execute(databaseHelper);
                // Reschedules itself once a second until stop is set or the network check above
                // stops the service.
                handlerShowDownAndUp.postDelayed(this, 1000);
            }
        }, 1000);

        // The app name string serves as the channel id, its name and its description.
        final String CHANNEL_ID = getString(R.string.app_name); // The id of the channel.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel.setDescription(CHANNEL_ID);

            // With no channel sound, the per-second updates stay silent on API 26 and later.
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notification);
        // Ongoing keeps the user from swiping the notification away while the service runs.
        builder.setOngoing(true).setOnlyAlertOnce(true);
        builder.setContentTitle(HomeFragment.getResString(getBaseContext(), R.string.app_name)).setContentText(HomeFragment.getResString(getBaseContext(), R.string.starting)).setPriority(notificationPriority);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Tapping the notification opens MainActivity without keeping it in the back stack.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 666.
        PendingIntent plIntent = PendingIntent.getActivity(this, 666, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(plIntent);

        Notification notification = builder.build();

        // The overlay needs both the permission, checked again here because it can be revoked, and
        // the preference; windowManager.addView would fail without the permission.
        if (HomeFragment.canDrawOverlays(getBaseContext()) && showInternetSpeedWindow)
            showSpeedWindow();

        // Uses the same id as the tick's notify calls, so the tick updates this foreground
        // notification.
        startForeground(id, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runnables already queued see this flag on their next run and exit before touching the
        // closed database or the removed views.
        stop = true;
        if (databaseHelper != null)
            databaseHelper.close();
        connectedNetwork = null;
        // The overlay exists only if showSpeedWindow ran, so it is removed only when it was
        // created.
        if (windowManager != null && linearLayoutCompatWindowManager != null)
            windowManager.removeView(linearLayoutCompatWindowManager);

        stopForeground(true);

        // Runs on every destroy, including the stopSelf calls for a lost or changed network and
        // for a removed task, so MyReceiver can start monitoring again.
        Intent intent = new Intent(this, MyReceiver.class);
        intent.setAction(HomeFragment.ACTION_START_MONITORING);
        sendBroadcast(intent);

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Removing the app's task from recents stops the service, and onDestroy then broadcasts
        // the restart request.
        stopSelf();

    }


    private void showSpeedWindow() {
        WindowManager.LayoutParams params;
        // TYPE_APPLICATION_OVERLAY is the overlay type required from API 26; older versions use
        // TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL keeps the overlay from taking keyboard
        // focus and lets touches outside it reach the apps underneath.
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Combines the vertical and horizontal preferences into one gravity; the defaults TOP |
        // RIGHT place the window in the upper right corner.
        params.gravity = bandwidthViewVirGravity | bandwidthViewHorGravity;
        linearLayoutCompatWindowManager = new LinearLayoutCompat(getBaseContext());
        linearLayoutCompatWindowManager.setOrientation(LinearLayoutCompat.HORIZONTAL);
        int textViewWidth = 240;
        LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(textViewWidth, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        // The text view gets the user's color, typeface and font size; the tick writes the speed
        // text into it.
        appCompatTextView = HomeFragment.getTextViewForSpeedWin(getBaseContext(), bandwidthViewTextColor, bandwidthViewTextTypeFace, bandwidthViewFontSize);
        linearLayoutCompatWindowManager.addView(appCompatTextView);
        linearLayoutCompatWindowManager.setBackgroundColor(bandwidthViewBackgroundColor);
        linearLayoutCompatWindowManager.setPadding(bandwidthViewPadding, bandwidthViewPadding, bandwidthViewPadding, bandwidthViewPadding);
        // The container gets the background color and the equal padding on all four sides before
        // being added as the overlay window.
        windowManager.addView(linearLayoutCompatWindowManager, params);
    }

    /**
     * Draws the text centered on a bitmap of the platform's large-icon size, for use as the
     * notification's large icon.
     */
    private BitmapDrawable getTextIcon(Context context, String text) {

        Bitmap bitmap = Bitmap.createBitmap(
                (int) getResources().getDimension(android.R.dimen.notification_large_icon_width),
                (int) getResources().getDimension(android.R.dimen.notification_large_icon_height),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        // Text size is a third of the icon width, so a 128-pixel icon gets 42-pixel text after
        // integer division.
        int textSize = bitmap.getWidth() / 3;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        int x = bitmap.getWidth() / 2;
        int y = bitmap.getHeight() / 2;
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Align.CENTER centers the text on x, and moving the baseline down by half the text height
        // centers it vertically. For example, with a height of 128 and bounds 30 pixels high, y =
        // 64 and the baseline is 79.
        canvas.drawText(text, x, y + bounds.height() * 0.5f, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Maps a menu item id to a NotificationCompat priority: high, normal and low map directly, and
     * every other id, including the default action_highest, gives PRIORITY_MAX.
     */
    private int getNotificationPriorityFromId(int id) {
        int priority;
        if (id == R.id.action_high) {
            priority = NotificationCompat.PRIORITY_HIGH;
        } else if (id == R.id.action_normal) {
            priority = NotificationCompat.PRIORITY_DEFAULT;
        } else if (id == R.id.action_low) {
            priority = NotificationCompat.PRIORITY_LOW;
        } else {
            priority = NotificationCompat.PRIORITY_MAX;
        }
        return priority;
    }

    /**
     * Runs on an AsyncTask worker thread and reads per-UID statistics for the last five seconds on
     * networkType. It adds each installed app's bytes to that app's app_data row for today and the
     * current network.
     */
    class TaskAppsUsage extends AsyncTask<DatabaseHelper, Void, Void> {
        private String subscriberId = "";

        @Override
        protected Void doInBackground(DatabaseHelper... databaseHelpers) {
            try {
                DatabaseHelper databaseHelper = databaseHelpers[0];
                // Maps UIDs to package names; buckets whose UID is not in this map are skipped.
                HashMap<Integer, String> allInstalledAppsUidAndPkg = HomeFragment.getAllInstalledAppsUidAndPkg(getBaseContext());
                Calendar startCalendar = Calendar.getInstance();
                // Covers the five seconds before now to match the launch every fifth tick;
                // launches at 5 s and 10 s query roughly [0 s, 5 s] and [5 s, 10 s].
                int backSeconds = -5;
                startCalendar.add(Calendar.SECOND, backSeconds);
                Calendar endCalendar = Calendar.getInstance();
                String date = HomeFragment.getFormattedDate(Calendar.getInstance());

                NetworkStats networkStats = networkStatsManager.querySummary(networkType, subscriberId, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
                long downloads;
                long uploads;
                while (networkStats.hasNextBucket()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    networkStats.getNextBucket(bucket);
                    int uid = bucket.getUid();
                    Log.i(getClass().getName(), "uid:" + uid);
                    if (!allInstalledAppsUidAndPkg.containsKey(uid))
                        continue;
                    Log.i(getClass().getName(), "package:" + allInstalledAppsUidAndPkg.get(uid));
                    downloads = bucket.getRxBytes();
                    uploads = bucket.getTxBytes();

                    String whereClause = "date LIKE ?  AND network_name LIKE ? AND package LIKE ?";
                    // Rows are keyed by date, by the network name read from the service's
                    // connectedNetwork field and by package.
                    String[] whereArgs = new String[]{date, connectedNetwork, allInstalledAppsUidAndPkg.get(uid)};
                    ArrayList<Modal> history = databaseHelper.get("app_data", whereClause, whereArgs, "1", null, null);
                    // The first bucket for a package today starts a new row with the UID and
                    // bytes; later buckets add their bytes to the stored down and up totals.
                    if (history.isEmpty()) {
                        ContentValues values = new ContentValues();
                        values.put("uid", uid);
                        values.put("package", allInstalledAppsUidAndPkg.get(uid));
                        values.put("date", date);
                        values.put("network_name", connectedNetwork);
                        values.put("down", downloads);
                        values.put("up", uploads);
                        long rowId = databaseHelper.insert("app_data", values);
                        Log.i(getClass().getName(), "insert:" + rowId);

                    } else {
                        Modal modal = history.get(0);
                        ContentValues values = new ContentValues();
                        values.put("down", modal.getDown() + downloads);
                        values.put("up", modal.getUp() + uploads);
                        int updatedRows = databaseHelper.update("app_data", values, whereClause, whereArgs);
                        Log.i(getClass().getName(), "update:" + updatedRows);
                    }

                }

                // NetworkStats is closed after the bucket loop. Any exception in the task is
                // caught and printed, so the task returns null without ending the service.
                networkStats.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
