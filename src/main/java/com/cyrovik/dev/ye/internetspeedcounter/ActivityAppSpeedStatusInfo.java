/*
 * Shows a list of per-app network usage read from the app_data table, one row per package.
 * onCreate sets the app language, attaches an Adapter to the RecyclerView and starts
 * TaskInitializing. That task reads the rows on a background thread, grouped by package with
 * summed down and up totals, and fills in each app's label and icon from the PackageManager. It
 * then posts each row to the main thread, where it is appended to the adapter. The adapter binds
 * the icon, the name, the package and a down/up/total line built from those sums, and onDestroy
 * cancels the task.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityAppSpeedStatusInfo extends AppCompatActivity {
    private Adapter adapter;
    private int selectedAppUid;
    /**
     * Position in applicationInfos whose uid initialize copies into selectedAppUid.
     */
    private int runningServiceInfosIndex = 0;
    private List<ApplicationInfo> applicationInfos;
    /**
     * Network type passed to NetworkStatsManager queries; it starts as Wi-Fi.
     */
    private int networkType = ConnectivityManager.TYPE_WIFI;
    private NetworkStatsManager networkStatsManager;
    private String subscriberId = "";
    private TaskInitializing taskInitializing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the layout inflated next resolves its strings in the
        // chosen language.
        LangHelper.setLocale(this);
        setContentView(R.layout.activity_app_speed_status_info);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        networkStatsManager = getSystemService(NetworkStatsManager.class);
        // The adapter has to exist before the task starts, because the task's posted runnables and
        // getUsage both reach it through this field.
        recyclerView.setAdapter(adapter = new Adapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        taskInitializing = new TaskInitializing();
        taskInitializing.execute();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void getUsage(int networkType, String subscriberId, long startTime, long endTime, HashMap<Integer, Integer> appUsageIndex) throws RemoteException {
        NetworkStats networkStats = networkStatsManager.querySummary(networkType, subscriberId, startTime, endTime);
        while (networkStats.hasNextBucket()) {
            // A new Bucket is filled on each pass, so no values carry over from the previous
            // bucket.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            networkStats.getNextBucket(bucket);
            if (appUsageIndex.containsKey(bucket.getUid())) {
                Modal modal = adapter.getItem(appUsageIndex.get(bucket.getUid()));
                long down = bucket.getRxBytes();
                long up = bucket.getTxBytes();
                long total = down + up;
                if (total >= 1024) {
                    modal.setDown(down - modal.getDown());
                    modal.setUp(up - modal.getUp());
                    modal.setSumDown(down);
                    modal.setSumUp(up);
                    modal.setTotal(total);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initialize() {
        selectedAppUid = applicationInfos.get(runningServiceInfosIndex).uid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the worker thread if it is running. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the final full refresh is skipped.
        taskInitializing.cancel(true);
    }

    class TaskInitializing extends AsyncTask<Void, Void, Void> implements Runnable {
        Handler handler = new Handler(getMainLooper());
        HashMap<Integer, Integer> appUsageIndex = new HashMap<>();
        private boolean stop = false;
        /**
         * Evaluated when the task is constructed, which in onCreate is on the main thread rather
         * than in doInBackground.
         */
        List<Integer> runningServiceUid = HomeFragment.getAllRunningServicesUid(ActivityAppSpeedStatusInfo.this);

        @Override
        protected Void doInBackground(Void... voids) {
            PackageManager packageManager = getPackageManager();
            // Opened for writing, so that DatabaseHelper can create app_data when it does not
            // exist yet (a new install) and the list is then empty.
            DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext(), SQLiteDatabase.OPEN_READWRITE);
            // Passing PACKAGE as groupBy makes the query add SUM(down) and SUM(up) per package,
            // which fill each row's sumDown and sumUp. No filter, order or limit is applied.
            ArrayList<Modal> listAppsUsage = databaseHelper.get(DatabaseHelper.TABLE_APP_USAGE, null, null, null,
                    null, DatabaseHelper.PACKAGE);
            for (Modal modal : listAppsUsage) {
                try {
                    // If the package is no longer installed, the lookup fails and is only logged.
                    // The row is still added, with its package name but no label or icon.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(modal.getPackageName(), 0);
                    modal.setAppName(packageManager.getApplicationLabel(applicationInfo).toString());
                    modal.setIcon(packageManager.getApplicationIcon(applicationInfo));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The row is added on the main thread, where the RecyclerView reads the list, and
                // the RecyclerView is told of it there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.add(modal);
                        adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    }
                });
            }
            databaseHelper.close();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Rebinds every row once loading is done; the per-row insert notices were posted to
            // the same main looper earlier.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void run() {
        }
    }

    /**
     * Keeps the rows in insertion order, so a list index is also the RecyclerView position that
     * getUsage and notifyItemInserted rely on.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        private ArrayList<Modal> modalAppUsages = new ArrayList<>();

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(ActivityAppSpeedStatusInfo.this)
                    .inflate(R.layout.item_app_info, viewGroup,
                            false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int index) {
            Modal modal = getItem(index);
            if (modal != null) {
                vh.imageViewIcon.setImageDrawable(modal.getIcon());
                vh.textViewAppName.setText(modal.getAppName());
                vh.textViewPackage.setText(modal.getPackageName());
                String speedStatus;
                // Uses the summed totals rather than down and up. For example, sums of 2048 and
                // 1024 produce Down, Up and Total of 2048, 1024 and 3072 bytes, each formatted by
                // getUnitAndUsage.
                speedStatus = HomeFragment.getString(getBaseContext(), R.string.down) + ":"
                        + HomeFragment.getUnitAndUsage(modal.getSumDown()) + "/"
                        + HomeFragment.getString(getBaseContext(), R.string.up) + ":"
                        + HomeFragment.getUnitAndUsage(modal.getSumUp()) + "/"
                        + HomeFragment.getString(getBaseContext(), R.string.total) + ":"
                        + HomeFragment.getUnitAndUsage(modal.getSumDown() + modal.getSumUp());
                vh.textViewSpeedStatus.setText(speedStatus);
            }
        }

        @Override
        public int getItemCount() {
            return modalAppUsages.size();
        }

        public void add(Modal modalAppUsage) {
            modalAppUsages.add(modalAppUsage);
        }

        public void addAll(List<Modal> modalAppUsages) {
            this.modalAppUsages.addAll(modalAppUsages);
        }

        public Modal getItem(int index) {
            return modalAppUsages.get(index);
        }

        public void remove(Modal modalAppUsage) {
            modalAppUsages.remove(modalAppUsage);
        }

        class VH extends RecyclerView.ViewHolder {
            private AppCompatImageView imageViewIcon;
            private AppCompatTextView textViewAppName;
            private AppCompatTextView textViewPackage;
            private AppCompatTextView textViewSpeedStatus;

            public VH(@NonNull View itemView) {
                super(itemView);
                imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
                textViewAppName = itemView.findViewById(R.id.textViewAppName);
                textViewPackage = itemView.findViewById(R.id.textViewPackage);
                textViewSpeedStatus = itemView.findViewById(R.id.textViewSpeedStatus);
            }
        }
    }
}
