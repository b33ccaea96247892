/*
 * Receives system and app broadcasts and decides which background service to start, doing nothing
 * while the stored enable flag is false. Boot, battery, package, headset and
 * ACTION_START_MONITORING intents start the connection monitor, connectivity and Wi-Fi changes go
 * through whichToStart, and ACTION_START_COUNTING starts MyService. The static starters are also
 * called from MainActivity; startCounting and startMonitoring check running state first so a
 * service is not started twice.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing key counts as enabled.
        if(!HomeFragment.getPrefBoolean(context,HomeFragment.KEY_ENABLE_THE_APP,true))
            return;
        String action = intent.getAction();
        Log.i(getClass().getName(),"action:" + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_BATTERY_OKAY) || action.equals(Intent.ACTION_PACKAGE_FIRST_LAUNCH)
                || action.equals(Intent.ACTION_PACKAGE_INSTALL) || action.equals(Intent.ACTION_PACKAGE_RESTARTED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || action.equals(Intent.ACTION_HEADSET_PLUG) || action.equals(HomeFragment.ACTION_START_MONITORING))
            startMonitoring(context);
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            whichToStart(context);
        else if(action.equals(HomeFragment.ACTION_START_COUNTING))
            startCounting(context);
    }

    public static void startCounting(Context context){
        // Needs mobile data or Wi-Fi switched on; with both off nothing starts.
        if((HomeFragment.isMobileDataEnabled(context) || HomeFragment.isWifiEnabled(context))
                && !HomeFragment.isServiceRunning(context, MyService.class))
            context.startService(new Intent(context, MyService.class));
    }

    public static void startMonitoring(Context context){
        // The monitor is skipped while MyService is already running, so this path never launches
        // both services.
        if(!HomeFragment.isServiceRunning(context, MyService.class)
                && !HomeFragment.isServiceRunning(context, ServiceConnectionStateMonitor.class)) {
            context.startService(new Intent(context, ServiceConnectionStateMonitor.class));
        }
    }

    public static void whichToStart(Context context){
        try{
            // Below API 21 the thrown Exception sends control to startCounting; on 21 and above,
            // any exception from startMonitoring falls back to startCounting the same way.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                startMonitoring(context);
            else
                throw new Exception();
        }catch(Exception e){
            startCounting(context);
        }
    }

}
