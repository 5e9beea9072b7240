/*
 * Holds one scan result, filled entirely through setters. The list row reads the SSID and the two
 * icon ids, and the level comparator reads the level. BSSID and priority are only stored.
 */
package bb.aa.com.wifipasswordrecovery.network;

import android.content.Context;

import bb.aa.com.wifipasswordrecovery.model.LockType;

/**
 * One access point found by a scan, with the icons the view shows for it.
 */
public class WifiNetwork {
    private Context context;
    private String BSSID;
    private String SSID;
    /**
     * Signal strength in dBm as reported by ScanResult, so -20 is stronger than -90.
     */
    private int level;
    private String priority;
    private LockType lockType;
    /**
     * Drawable id of the signal or lock icon. The tests expect, for example, wifi_4 for an open
     * network at -25 and wifi_lock_1 for a locked one at -76.
     */
    private int res;
    /**
     * Drawable id of the row's action icon. The tests expect connect for the currently connected
     * SSID and click_it otherwise.
     */
    private int oprRes;

    /**
     * Only the context is set here; the other fields keep Java defaults (null, 0) until their
     * setters run.
     */
    public WifiNetwork(Context context) {
        this.context = context;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public LockType getLockType() {
        return lockType;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }

    public int getOprRes() {
        return oprRes;
    }

    public void setOprRes(int oprRes) {
        this.oprRes = oprRes;
    }
}
