package com.cyrovik.dev.ye.internetspeedcounter;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

/**
 * Listens for network state changes; when a network becomes available it notifies MyReceiver,
 * and on other network changes it stops itself.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ServiceConnectionStateMonitor  extends Service {
    /**
     * Null when onStartCommand never ran, the SDK check failed or the callback was already
     * unregistered, so stopAndClean must check it before calling disable.
     */
    private ConnectionStateMonitor connectionStateMonitor;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A new monitor is created on every start command. The callback that a previous
            // command registered is unregistered first, so only one stays registered.
            if (connectionStateMonitor != null)
                connectionStateMonitor.disable();
            connectionStateMonitor = new ConnectionStateMonitor();
            connectionStateMonitor.enable();
        }
        // let the system restart the service if it gets killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every teardown path ends here. It unregisters the callback and broadcasts a restart
        // request to MyReceiver, so stopping the service hands monitoring back to the receiver.
        stopAndClean();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        stopAndClean();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopAndClean();
    }

    /**
     * Called from onDestroy, onLowMemory and onTaskRemoved, so it can run more than once for one
     * service instance. Each run sends another start-monitoring broadcast.
     */
    private void stopAndClean() {
        if (connectionStateMonitor != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Unregistering a callback that was already unregistered throws in
                // ConnectivityManager, so the field is cleared once it is unregistered.
                connectionStateMonitor.disable();
                connectionStateMonitor = null;
            }
        }
        // ask the receiver to start monitoring again
        Intent intent = new Intent(ServiceConnectionStateMonitor.this, MyReceiver.class);
        intent.setAction(HomeFragment.ACTION_START_MONITORING);
        sendBroadcast(intent);
    }

    /**
     * Registers a network callback to monitor network connection state,
     * and asks {@link MyReceiver} to start counting when a network is available.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {
        private final NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        public ConnectionStateMonitor() {
        }

        public void enable() {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // The request asks for internet capability over cellular or wifi. onAvailable fires
            // for each matching network already up when this registers, not only for ones that
            // connect later.
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }

        public void disable() {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
            connectivityManager.unregisterNetworkCallback(this);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.i(getClass().getName(), "onAvailable");
            // Build the intent against MyReceiver explicitly so that only that receiver gets the
            // start-counting action.
            Intent intent = new Intent(ServiceConnectionStateMonitor.this.getBaseContext(), MyReceiver.class);
            intent.setAction(HomeFragment.ACTION_START_COUNTING);
            sendBroadcast(intent);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            Log.i(getClass().getName(), "onLosing");
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.i(getClass().getName(), "onLost");
            // Any change other than onAvailable and onLosing stops the service. onDestroy then
            // unregisters the callback and asks MyReceiver to start monitoring again.
            stopSelf();
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.i(getClass().getName(), "onUnavailable");
            stopSelf();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.i(getClass().getName(), "onCapabilitiesChanged");
            // Capability and link-property callbacks usually follow onAvailable for the same
            // network. Once a network comes up, the service will normally stop itself soon after.
            stopSelf();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Log.i(getClass().getName(), "onLinkPropertiesChanged");
            stopSelf();
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            Log.i(getClass().getName(), "onBlockedStatusChanged");
            stopSelf();
        }
    }
}
