/*
 * Hosts the app's drawer-and-toolbar screen, wiring a NavController over the home, settings and
 * about destinations. On creation it checks usage-access, battery-optimization and overlay
 * permissions, and asks for location on newer versions, before MyReceiver.whichToStart launches
 * background work. The options menu mirrors two stored booleans, the enable switch and the
 * hide-empty-days switch, as checked items and writes them back when tapped. Menu actions and
 * activity results reach the rest of the app through broadcasts: ACTION_START_COUNTING goes
 * explicitly to MyReceiver, while ACTION_SHOW_DATA carries an integer extra for any registered
 * receiver. The reset action deletes usage data only after a yes/no dialog posts WHAT_OK to a
 * Handler.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

public class MainActivity extends AppCompatActivity {

    private AppBarConfiguration mAppBarConfiguration;
    private NavController navController;
    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so whatever locale LangHelper applies is already in place
        // when the layout and its strings are inflated.
        LangHelper.setLocale(this);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The listener reads the drawer field, which is only assigned a few lines below; this
        // works because clicks can arrive only after onCreate has returned on the main thread.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!drawer.isOpen())
                    drawer.open();
            }
        });
        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_settings, R.id.nav_about)
                .setOpenableLayout(drawer)
                .build();
        // The nav_host_fragment view must already be inflated, so this lookup has to follow
        // setContentView.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // The usage-access and battery checks run only on API 23 (M) and above, while the overlay
        // check runs on every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !HomeFragment.canAccessAppUsage(this))
            HomeFragment.showAccessAppUsageActivity(this);

        //Battery problem
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !HomeFragment.isIgnoringBatteryOptimizations(this))
            HomeFragment.showBatteryOptimizationDialog(this);

        if(!HomeFragment.canDrawOverlays(this))
            HomeFragment.showCanDrawActivity(this);

        // Fine location is requested only on API 26 (O) and above.
        String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            HomeFragment.grantPermissions(this,permissions);

        //start
        MyReceiver.whichToStart(this);

        // Logs just the size of the list as a diagnostic, but the full list is still built each
        // time the activity is created.
        Log.i(getClass().getName(),"getAllInstalledAppsUidAndPkg:" + HomeFragment.getAllInstalledAppsUidAndPkg(this).size());
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the back press; otherwise the activity finishes when the current
        // destination id equals nav_host_fragment, and every other destination gets
        // AppCompatActivity's default back handling.
        if(drawer.isOpen())
            drawer.close();
        else if (navController.getCurrentDestination().getId() == R.id.nav_host_fragment)
            finish();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the check marks follow the stored values; a
        // missing key means enabled, and empty days are shown by default.
        boolean enableApp = HomeFragment.getPrefBoolean(this,HomeFragment.KEY_ENABLE_THE_APP,true);
        menu.findItem(R.id.action_disable).setChecked(enableApp);

        boolean hideEmptyDays = HomeFragment.getPrefBoolean(this,HomeFragment.KEY_SHOW_ONLY_DAYS_WITH_USAGE,false);
        menu.findItem(R.id.action_hide_empty_days).setChecked(hideEmptyDays);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //disable and enable the app
        if (id == R.id.action_disable && item.isCheckable()) {
            // The menu does not toggle check state by itself, so it is flipped here and the
            // flipped state is what gets stored.
            item.setChecked(!item.isChecked());
            // Stored before the broadcast goes out, because MyReceiver ignores every intent while
            // KEY_ENABLE_THE_APP is false and must not read the old value.
            HomeFragment.setPrefBoolean(this,HomeFragment.KEY_ENABLE_THE_APP,item.isChecked());
            if(item.isChecked()){
                // Explicit intent to MyReceiver, which routes ACTION_START_COUNTING to
                // startCounting.
                Intent i = new Intent(this,MyReceiver.class);
                i.setAction(HomeFragment.ACTION_START_COUNTING);
                sendBroadcast(i);
            }else{
                // Disabling stops only MyService; the ServiceConnectionStateMonitor started by
                // startMonitoring is not stopped here.
                stopService(new Intent(this, MyService.class));
            }
        //hide days with no usage
        }else if (id == R.id.action_hide_empty_days && item.isCheckable()) {
            // Navigates only when home is not already current, so repeated taps do not stack
            // duplicate home entries; the settings and about branches below follow the same rule.
            if(navController.getCurrentDestination().getId() != R.id.nav_home)
                navController.navigate(R.id.nav_home);
            item.setChecked(!item.isChecked());
            HomeFragment.setPrefBoolean(this,HomeFragment.KEY_SHOW_ONLY_DAYS_WITH_USAGE,item.isChecked());
            Intent i = new Intent(HomeFragment.ACTION_SHOW_DATA);
            // An extra of 0 is sent, which is the same value the days dialog sends when the user
            // enters 0.
            i.putExtra(HomeFragment.EXTRA_DATA,0);
            sendBroadcast(i);
        //settings
        }else if (id == R.id.action_settings) {
            if(navController.getCurrentDestination().getId() != R.id.nav_settings)
                navController.navigate(R.id.nav_settings);
        //about
        }else if (id == R.id.action_about) {
            if(navController.getCurrentDestination().getId() != R.id.nav_about)
                navController.navigate(R.id.nav_about);
        //rate in play store
        }else if(id == R.id.action_rate){
            // The market scheme opens the store app directly; if no activity handles it,
            // ActivityNotFoundException falls back to the web page for the same package id.
            try {
                String url = "market://details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NO_HISTORY keeps the store screen out of this app's back stack once the user
                // leaves it.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            } catch (
                    ActivityNotFoundException e) {
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        //reset usage status
        }else if(id == R.id.action_reset_status){
            // Handle is built with no Looper argument, so it binds to the thread running
            // onOptionsItemSelected, the main thread, and handleMessage can show the Toast
            // directly.
            class Handle extends Handler{
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    // Only WHAT_OK acts; any other message code leaves the data untouched.
                    if(message.what == HomeFragment.WHAT_OK){
                        DatabaseHelper databaseHelper = new DatabaseHelper(MainActivity.this,SQLiteDatabase.OPEN_READWRITE);
                        // Null selection and arguments target every row of the usage table; a
                        // count of 0 or more is treated as success, so an already empty table
                        // still reports cleared.
                        if(databaseHelper.delete("usage",null,null) >= 0)
                            Toast.makeText(MainActivity.this, HomeFragment.getResString(MainActivity.this,R.string.cleared),Toast.LENGTH_SHORT).show();
                        // A new helper is opened for each confirmation, so it is closed right
                        // after the delete.
                        databaseHelper.close();
                    }
                }
            }
            HomeFragment.showYesOrNoDialog(this,new Handle(),R.string.clear_usage_status,R.string.all_usage_data_will_be_cleared);
        //Show by months
        }else if(id == R.id.action_show_by_months){
            // Home is made current before the dialog opens, so the broadcast sent from the dialog
            // arrives while home is showing.
            if(navController.getCurrentDestination().getId() != R.id.nav_home)
                navController.navigate(R.id.nav_home);

            // Local dialog class; as an inner class it captures MainActivity, which lets onClick
            // call sendBroadcast.
            class ShowDataFromDialog extends AlertDialog implements View.OnClickListener {

                private AppCompatEditText editTextDate;

                protected ShowDataFromDialog(Context context,int theme) {
                    super(context,theme);
                    setCancelable(true);
                }

                @Override
                public void show() {
                    // The layout is inflated and wired inside show() and handed to setView before
                    // super.show(), so each show builds fresh views and listeners.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_show_data_from,null);
                    editTextDate = view.findViewById(R.id.editTextDate);
                    AppCompatButton buttonYes = view.findViewById(R.id.buttonYes);
                    AppCompatButton buttonNo = view.findViewById(R.id.buttonNo);
                    buttonYes.setOnClickListener(this);
                    buttonNo.setOnClickListener(this);
                    setView(view);
                    super.show();
                }

                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.buttonYes){
                        // Input that is empty, not all digits or too long for an int keeps the
                        // 30-day default.
                        int days = 30;
                        try{
                            String dayString = editTextDate.getText().toString();
                            // The regex rejects signs, spaces and decimals, but digits alone can
                            // still overflow int: "99999999999" makes parseInt throw
                            // NumberFormatException, which is caught.
                            if(dayString.matches("[0-9]+")) {
                                days = Integer.parseInt(dayString);
                            }
                        }catch(NullPointerException | NumberFormatException e){
                            e.printStackTrace();
                        }
                        Intent i = new Intent(HomeFragment.ACTION_SHOW_DATA);
                        // Days are sent negated, so entering 7 broadcasts -7, the default
                        // broadcasts -30, and entering 0 broadcasts 0.
                        i.putExtra(HomeFragment.EXTRA_DATA,-days);
                        sendBroadcast(i);
                        dismiss();
                    }else
                        dismiss();
                }
            }

            // Theme 0 lets AlertDialog resolve its theme from the activity's alert dialog theme
            // attribute.
            new ShowDataFromDialog(this,0).show();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Only REQUEST_CODE results with RESULT_OK restart counting. MyService is stopped first
        // because startCounting starts nothing while MyService is reported running, so the stop
        // lets the broadcast bring up a fresh instance.
        if (requestCode == HomeFragment.REQUEST_CODE) {
            if(resultCode == RESULT_OK){
                stopService(new Intent(this, MyService.class));
                Intent i = new Intent(this,MyReceiver.class);
                i.setAction(HomeFragment.ACTION_START_COUNTING);
                sendBroadcast(i);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // super is called once up front and called again for the result only when
        // NavigationUI.navigateUp returns false; the NavController is looked up afresh rather than
        // read from the field.
        super.onSupportNavigateUp();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }
}
