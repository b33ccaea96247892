/*
 * Stand-in for the phone's network statistics service, which Robolectric 4.18.1 does not play:
 * Robolectric shadows (registered in src/test/resources/robolectric.properties) that publish the
 * "netstats" service, so that getSystemService hands out a NetworkStatsManager, and that play its
 * querySummary and the NetworkStats it returns. The caller feeds the traffic that apps make with
 * addTraffic; querySummary hands out, one bucket a uid, what was fed for that network type since
 * the last query, as the phone reports the traffic of the window asked.
 */
package stubs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {
    /** Per network type, per uid: the bytes received and sent not yet handed out. */
    private static final Map<Integer, Map<Integer, long[]>> traffic = new LinkedHashMap<>();

    public static synchronized void addTraffic(int networkType, int uid, long rxBytes, long txBytes) {
        Map<Integer, long[]> uids = traffic.computeIfAbsent(networkType, k -> new LinkedHashMap<>());
        long[] bytes = uids.computeIfAbsent(uid, k -> new long[2]);
        bytes[0] += rxBytes;
        bytes[1] += txBytes;
    }

    @Resetter
    public static synchronized void reset() {
        traffic.clear();
    }

    @Implementation
    protected NetworkStats querySummary(int networkType, String subscriberId, long startTime, long endTime) {
        NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
        ShadowNetworkStats shadow = Shadow.extract(stats);
        synchronized (ShadowNetworkStatsManager.class) {
            Map<Integer, long[]> uids = traffic.remove(networkType);
            if (uids != null)
                for (Map.Entry<Integer, long[]> entry : uids.entrySet())
                    shadow.buckets.add(new long[]{entry.getKey(), entry.getValue()[0], entry.getValue()[1]});
        }
        return stats;
    }

    @Implements(NetworkStats.class)
    public static class ShadowNetworkStats {
        private final List<long[]> buckets = new ArrayList<>();
        private int next;

        @Implementation
        protected boolean hasNextBucket() {
            return next < buckets.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            if (!hasNextBucket())
                return false;
            long[] entry = buckets.get(next++);
            ReflectionHelpers.setField(bucket, "mUid", (int) entry[0]);
            ReflectionHelpers.setField(bucket, "mRxBytes", entry[1]);
            ReflectionHelpers.setField(bucket, "mTxBytes", entry[2]);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    /** Robolectric's service manager, with the phone's "netstats" service published too. */
    @Implements(ServiceManager.class)
    public static class ShadowServiceManagerWithNetworkStats extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            return "netstats".equals(name) ? new Binder() : ShadowServiceManager.getService(name);
        }
    }
}
