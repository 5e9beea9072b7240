/*
 * Scans for nearby Wi-Fi access points, turns each scan result into a WifiNetwork with a security
 * type and icons, and connects to or forgets saved networks by SSID. attach runs scanObservable on
 * an I/O thread and hands the sorted list to the view on the main thread. detach cancels every
 * scan started through attach. connect enables Wi-Fi and holds a Wi-Fi lock for its duration. It
 * then either re-enables a saved configuration or builds and adds a new one. Saved configurations
 * are matched by the SSID wrapped in double quotes, the form WifiManager stores.
 */
package bb.aa.com.wifipasswordrecovery.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.com.wifipasswordrecovery.R;
import app.com.wifipasswordrecovery.WifiActions;
import bb.aa.com.wifipasswordrecovery.model.LockType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class WifiAdmin implements WifiContracts.Presenter {
    private static final String TAG = "WifiAdmin";

    private Context context;
    private WifiManager wifiManager;
    /**
     * Null until createWifiLock runs; acquireWifiLock and releaseWifiLock assume it exists, as
     * connect ensures by calling create, then acquire.
     */
    WifiManager.WifiLock wifiLock;

    private WifiInfo connectionInfo;
    private Subscription subscription;

    /**
     * Collects every scan subscription made by attach so detach can cancel them together; clear
     * leaves the composite usable for later attach calls.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public WifiAdmin(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Captured once here; getConnectionInfo and the scan each read a fresh value instead.
        connectionInfo = wifiManager.getConnectionInfo();
    }

    @Override
    public void detach() {
        subscriptions.clear();
    }

    @Override
    public void attach(final WifiContracts.ScanView view) {
        // Each call starts a new scan whose work runs on the I/O scheduler, with delivery on the
        // main thread so the view can update directly. The empty onError means the view receives
        // nothing if the scan throws.
        subscription = scanObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<WifiNetwork>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<WifiNetwork> networks) {
                        // Sorting runs on the main thread after delivery and reorders the same
                        // list object handed to the view.
                        Collections.sort(networks, WifiActions.LEVEL_COMPARATOR);
                        view.onResults(networks);
                    }
                });

        subscriptions.add(subscription);
    }

    public Observable<List<WifiNetwork>> scanObservable() {
        return Observable.create(new Observable.OnSubscribe<List<WifiNetwork>>() {
            @Override
            public void call(Subscriber<? super List<WifiNetwork>> subscriber) {
                performScan(subscriber);
            }

            // Blocks its thread: turns Wi-Fi on if it is off, requests a scan, then emits exactly
            // one list and completes.
            public void performScan(Subscriber<? super List<WifiNetwork>> subscriber) {
                List<WifiNetwork> result = new ArrayList<>();

                WifiAdmin.this.enableWifi();
                // Scan for AP's
                wifiManager.startScan();

                List<ScanResult> results = wifiManager.getScanResults();
                long start = System.currentTimeMillis();
                long end = System.currentTimeMillis();

                // Poll for up to 5 seconds until the scan yields results
                while (results == null || results.size() == 0) {
                    if (end - start >= 5000) {
                        Log.i(TAG, "getScanResult will return empty");
                        break;
                    }

                    results = wifiManager.getScanResults();
                    end = System.currentTimeMillis();
                }

                // Read once so every entry is compared with the same current SSID.
                WifiInfo info = wifiManager.getConnectionInfo();

                HashMap<String, Integer> SSIDWithLevel = new HashMap<>();
                // A result is skipped when its SSID was already seen with a lower stored level.
                // Otherwise its level is stored and an entry is added. For example, with -70 then
                // -60 the second is skipped, but with -70 then -80 both are added and -80 is
                // stored.
                for (ScanResult res : results == null ? new ArrayList<ScanResult>() : results) {

                    if (SSIDWithLevel.containsKey(res.SSID) && SSIDWithLevel.get(res.SSID) < res.level) {
                        Log.i(TAG, "merg wifi ap info");
                        continue;
                    }

                    SSIDWithLevel.put(res.SSID, res.level);

                    WifiNetwork network = new WifiNetwork(context);
                    network.setBSSID(res.BSSID);
                    network.setSSID(res.SSID);
                    network.setLevel(res.level);
                    // Priority carries the signal level as text, for example "-65".
                    network.setPriority(Integer.toString(res.level));
                    network.setLockType(lockTypeOf(res));
                    updateRes(network, info.getSSID());

                    result.add(network);
                }

                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Shifts the dBm level by 100 and picks one of four icons in bands of 25, with a padlock set
     * for secured networks. For example, -80 gives 20, icon 1; -60 gives 40, icon 2; -30 gives 70,
     * icon 3; -20 gives 80, icon 4.
     */
    private void updateRes(WifiNetwork network, String currentSSID) {
        if (network.getLockType() != LockType.NONE) {
            if (network.getLevel() + 100 < 25) {
                network.setRes(R.mipmap.wifi_lock_1);
            } else if (network.getLevel() + 100 < 50) {
                network.setRes(R.mipmap.wifi_lock_2);
            } else if (network.getLevel() + 100 < 75) {
                network.setRes(R.mipmap.wifi_lock_3);
            } else {
                network.setRes(R.mipmap.wifi_lock_4);
            }
        } else {
            if (network.getLevel() + 100 < 25) {
                network.setRes(R.mipmap.wifi_1);
            } else if (network.getLevel() + 100 < 50) {
                network.setRes(R.mipmap.wifi_2);
            } else if (network.getLevel() + 100 < 75) {
                network.setRes(R.mipmap.wifi_3);
            } else {
                network.setRes(R.mipmap.wifi_4);
            }
        }

        // getSSID returns the name in quotes.
        if (currentSSID.equals("\"" + network.getSSID() + "\"")) {
            // Only the entry whose quoted name equals the current SSID gets the connected icon;
            // every other entry gets the tap icon.
            network.setOprRes(R.mipmap.connect);
        } else {
            network.setOprRes(R.mipmap.click_it);
        }
    }

    /**
     * Capabilities are lower-cased and "wpa" is tested before "wep", so any string containing
     * "wpa" (including "wpa2") is WPA even if it also mentions WEP; anything else is NONE.
     */
    private static LockType lockTypeOf(ScanResult scanResult) {
        LockType lockType = LockType.NONE;
        String s = scanResult.capabilities.toLowerCase(Locale.getDefault());
        if (-1 != s.indexOf("wpa")) {
            lockType = LockType.WPA;
        } else if (-1 != s.indexOf("wep")) {
            lockType = LockType.WEP;
        }
        return lockType;
    }

    /**
     * setWifiEnabled only requests the change, so the radio may still be starting when the scan or
     * connect goes on.
     */
    public void enableWifi() {
        if (wifiManager.isWifiEnabled() == false) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Requires createWifiLock first; otherwise wifiLock is null.
     */
    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    /**
     * Checks isHeld so connect's finally block can call it even when acquire did not complete.
     */
    public void releaseWifiLock() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Replaces any earlier lock object; connect creates a fresh one on every call.
     */
    public void createWifiLock() {
        wifiLock = wifiManager.createWifiLock("wifi_pass_recovery");
    }

    /**
     * lockType 1: no password; 2: wep; 3: wpa-psk;
     */
    public WifiConfiguration buildConfiguration(String ssid, String password, int lockType) {
        // Any other lockType leaves only the quoted SSID set, with all cipher and key bitsets
        // cleared.
        WifiConfiguration result = new WifiConfiguration();
        result.allowedAuthAlgorithms.clear();
        result.allowedGroupCiphers.clear();
        result.allowedKeyManagement.clear();
        result.allowedPairwiseCiphers.clear();
        result.allowedProtocols.clear();

        result.SSID = "\"" + ssid + "\"";
        // Side effect: a saved network with the same SSID is removed before the new configuration
        // is returned, so adding the result replaces the old entry.
        WifiConfiguration tempConfig = this.getConfiguredNetwork(ssid);

        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        // lock type: no password
        if (lockType == 1) {
            // Open network: no key management, with an empty first WEP key slot.
            result.wepKeys[0] = "";
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            result.wepTxKeyIndex = 0;
        }

        // lock type: wep
        if (lockType == 2) {
            // WEP: the quoted password goes into key slot 0, which WifiManager reads as an ASCII
            // key, with shared-key authentication.
            result.hiddenSSID = true;
            result.wepKeys[0] = "\"" + password + "\"";
            result.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            result.wepTxKeyIndex = 0;
        }

        // lock type: wpa
        if (lockType == 3) {
            // WPA-PSK: the quoted password is the passphrase; both TKIP and CCMP are allowed as
            // pairwise and group ciphers.
            result.preSharedKey = "\"" + password + "\"";
            result.hiddenSSID = true;
            result.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            result.status = WifiConfiguration.Status.ENABLED;
        }

        return result;
    }

    private WifiConfiguration getConfiguredNetwork(String ssid) {
        // Returns the first saved entry whose SSID equals the quoted name, or null when none
        // matches or the list itself is null.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        WifiConfiguration conf;

        if (list != null) {
            Log.e(TAG, "to check ssid=" + ssid);
            for (Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext(); ) {
                conf = iter.next();
                if (null != conf.SSID && conf.SSID.equals("\"" + ssid + "\"")) {
                    Log.e(TAG, "return existing, ssid=" + conf.SSID);
                    return conf;
                }
            }
        }

        return null;
    }

    /**
     * Returns the boolean from enableNetwork, or false if any step throws.
     */
    public boolean connect(String ssid, String password, int lockType) {
        boolean result = true;
        try {
            Log.e(TAG, "connect: ssid=" + ssid + "; type=" + lockType);
            this.enableWifi();
            this.createWifiLock();
            this.acquireWifiLock();

            WifiConfiguration conn = getConfiguredNetwork(ssid);
            // On API 23 and above a saved entry is reused. The key fields are set on the returned
            // object, and the saved network is enabled by its id, with other networks disabled,
            // followed by reconnect.
            if (conn != null && Build.VERSION.SDK_INT >= 23) {
                if (lockType == 1) {
                    conn.wepKeys[0] = "";
                }

                if (lockType == 2) {
                    conn.wepKeys[0] = "\"" + password + "\"";
                }

                if (lockType == 3) {
                    conn.preSharedKey = "\"" + password + "\"";
                }

                Log.e(TAG, "enable existing wifi hotspot, network_id=" + conn.networkId);
                result = wifiManager.enableNetwork(conn.networkId, true);
                wifiManager.reconnect();
            } else {
                // Otherwise buildConfiguration removes any saved entry of the same name and the
                // new one is added. If addNetwork fails it returns -1, and enableNetwork is called
                // with that id.
                WifiConfiguration config = buildConfiguration(ssid, password, lockType);
                int netID = wifiManager.addNetwork(config);
                result = wifiManager.enableNetwork(netID, true);
            }
        } catch (Exception e) {
            // The exception is logged with the SSID and lock type, and the lock is still released
            // in finally.
            Log.e(TAG, String.format("%s, %d connect Excetion", ssid, lockType), e);
            result = false;
        } finally {
            this.releaseWifiLock();
        }
        return result;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Does nothing when no saved configuration matches the quoted SSID.
     */
    public void forget(String ssid) {
        WifiConfiguration conn = getConfiguredNetwork(ssid);
        if (conn != null) {
            wifiManager.removeNetwork(conn.networkId);
        }
    }
}
