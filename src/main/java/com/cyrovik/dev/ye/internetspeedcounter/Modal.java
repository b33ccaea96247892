/*
 * Plain mutable record passed between the database helper, the counting code and the list
 * adapters. Nothing here validates, derives or copies a value, so every figure is exactly what the
 * last setter stored. Usage rows fill the date, network name and down and up counts. App usage
 * rows add the uid and package. App entries shown in a list add the name and icon.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.graphics.drawable.Drawable;

/**
 * One row of the usage or app_data table (see DatabaseHelper), or a running service or an app
 * to show, with the figures that the lists add up.
 */
public class Modal {
    private int id;
    private String date;
    /**
     * Holds a Wi-Fi SSID with its surrounding quotes kept, as in "Home", or the mobile data name.
     */
    private String networkName;
    /**
     * The tests read whole byte counts back from this and from up, e.g. 6144 after two seconds of
     * 2048 and 4096 received.
     */
    private double down;
    private double up;
    private double sumDown;
    private double sumUp;
    private double total;
    private String packageName;
    /**
     * Kernel uid of the app that an app usage row counts, such as 10100 in the tests.
     */
    private int uid;
    private String appName;
    private Drawable icon;
    private boolean foreground;
    private boolean started;

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public double getDown() {
        return down;
    }

    public void setDown(double down) {
        this.down = down;
    }

    public double getUp() {
        return up;
    }

    public void setUp(double up) {
        this.up = up;
    }

    public double getSumDown() {
        return sumDown;
    }

    public void setSumDown(double sumDown) {
        this.sumDown = sumDown;
    }

    public double getSumUp() {
        return sumUp;
    }

    public void setSumUp(double sumUp) {
        this.sumUp = sumUp;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
