/*
 * Tests WifiAdmin against Robolectric's shadow WifiManager. Static helpers build ScanResults and
 * idle the main looper; MainActivityTest reuses them. Each test gets a fresh admin from setUp.
 * Scan tests attach a collecting listener and read its first delivery. Connect, forget and
 * buildConfiguration tests work on networks saved directly through the manager.
 */
package bb.aa.com.wifipasswordrecovery.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.com.wifipasswordrecovery.R;
import bb.aa.com.wifipasswordrecovery.model.LockType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiAdminTest {
    private WifiManager wifiManager;
    private WifiAdmin admin;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        admin = new WifiAdmin(context);
    }

    public static ScanResult scanResult(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The BSSID is derived from the level: -90 gives toHexString(90) = "5a", that is
        // "02:00:00:00:00:5a". Two results with the same level therefore share a BSSID.
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(-level);
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** Idles the main looper until done, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // On timeout the loop just ends without failing, so the caller's next assertion reports
        // the failure, for example an IndexOutOfBoundsException from delivered.get(0).
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling runs the main-thread messages that were posted, which is where scan results
            // are delivered to the listener.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<WifiNetwork> scan(ScanResult... results) throws InterruptedException {
        // No arguments sets the scan results to null, so the empty-scan test exercises the null
        // path rather than an empty list.
        shadowOf(wifiManager).setScanResults(results.length == 0 ? null : Arrays.asList(results));
        List<List<WifiNetwork>> delivered = new ArrayList<>();
        admin.attach(delivered::add);
        waitFor(() -> !delivered.isEmpty());
        // Only the first delivery is checked; later deliveries are ignored.
        return delivered.get(0);
    }

    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Saved SSIDs are stored in quotes, the same form the assertions on connect and forget
        // compare against.
        config.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(config);
    }

    @Test
    public void connectAddsAndEnablesNewNetworkThenReleasesLock() {
        // Type 3 is the case expected to store the key as a quoted preSharedKey.
        assertTrue(admin.connect("home", "secret", 3));

        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"home\"", saved.get(0).SSID);
        assertEquals("\"secret\"", saved.get(0).preSharedKey);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(saved.get(0).networkId));
        // A lock count of zero means any wifi lock taken during connect was released before it
        // returned.
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void connectEnablesSavedNetworkByIdAndReconnects() {
        int id = save("home");

        assertTrue(admin.connect("home", "secret", 3));

        // Still one entry, so an already saved SSID is enabled by its id instead of being added a
        // second time.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals(id, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals(id, admin.getConnectionInfo().getNetworkId());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void forgetRemovesOnlyASavedSsid() {
        save("home");
        save("cafe");

        // Forgetting an SSID that was never saved must leave both entries in place.
        admin.forget("nowhere");
        assertEquals(2, wifiManager.getConfiguredNetworks().size());

        admin.forget("home");
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"cafe\"", saved.get(0).SSID);
    }

    @Test
    public void buildConfigurationRemovesSavedTwin() {
        save("home");

        // Building a configuration removes any saved network with the same SSID. Type 2 puts the
        // key into wepKeys[0] and leaves key management at NONE.
        WifiConfiguration config = admin.buildConfiguration("home", "key", 2);

        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertEquals("\"key\"", config.wepKeys[0]);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void scanTurnsWifiOnAndSetsLockTypeAndIconBucketsStrongestFirst() throws Exception {
        // Wi-Fi starts off so the test can show that scanning turns it back on.
        wifiManager.setWifiEnabled(false);
        // The rows sit on both sides of each bucket edge. Below -75 gives 1, -75 to -51 gives 2,
        // -50 to -26 gives 3, and -25 or higher gives 4. Any capabilities containing WPA count as
        // WPA even when WEP is also listed, and an empty string counts as open.
        Object[][] cases = {
                {"[ESS]", -76, LockType.NONE, R.mipmap.wifi_1},
                {"[ESS]", -75, LockType.NONE, R.mipmap.wifi_2},
                {"[ESS]", -51, LockType.NONE, R.mipmap.wifi_2},
                {"[ESS]", -50, LockType.NONE, R.mipmap.wifi_3},
                {"", -26, LockType.NONE, R.mipmap.wifi_3},
                {"", -25, LockType.NONE, R.mipmap.wifi_4},
                {"[WEP]", -76, LockType.WEP, R.mipmap.wifi_lock_1},
                {"[WEP]", -75, LockType.WEP, R.mipmap.wifi_lock_2},
                {"[WPA-PSK-TKIP]", -50, LockType.WPA, R.mipmap.wifi_lock_3},
                {"[WPA2-PSK-CCMP][WEP]", -25, LockType.WPA, R.mipmap.wifi_lock_4},
        };
        ScanResult[] results = new ScanResult[cases.length];
        for (int i = 0; i < cases.length; i++) {
            results[i] = scanResult("n" + i, (String) cases[i][0], (int) cases[i][1]);
        }

        List<WifiNetwork> networks = scan(results);

        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(cases.length, networks.size());
        for (int i = 0; i < networks.size(); i++) {
            WifiNetwork network = networks.get(i);
            // Each case is found again from its SSID "n" + i, because the delivered list is
            // reordered by level.
            Object[] expected = cases[Integer.parseInt(network.getSSID().substring(1))];
            assertEquals(network.getSSID(), expected[1], network.getLevel());
            assertEquals(network.getSSID(), expected[2], network.getLockType());
            assertEquals(network.getSSID(), expected[3], network.getRes());
            assertEquals(R.mipmap.click_it, network.getOprRes());
            // Checks a non-increasing order: each level is no greater than the one before it.
            assertTrue(i == 0 || networks.get(i - 1).getLevel() >= network.getLevel());
        }
    }

    @Test
    public void scanSkipsStrongerRepeatOfAnSsidAndKeepsTheNetworksAfterIt() throws Exception {
        // The first "home" at -60 is kept and the later, stronger one at -40 is dropped. The first
        // occurrence wins regardless of strength, and "cafe" after the repeat is still delivered.
        List<WifiNetwork> networks = scan(scanResult("home", "[ESS]", -60),
                scanResult("home", "[ESS]", -40), scanResult("cafe", "[ESS]", -70));

        assertEquals(2, networks.size());
        assertEquals("home", networks.get(0).getSSID());
        assertEquals(-60, networks.get(0).getLevel());
        assertEquals("cafe", networks.get(1).getSSID());
    }

    @Test
    public void detachCancelsScansAndAttachScansAgain() throws Exception {
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("home", "[ESS]", -60)));
        List<List<WifiNetwork>> cancelled = new ArrayList<>();
        // Detaching before the looper is idled cancels this scan, so this listener must never
        // receive anything, while a new attach scans again.
        admin.attach(cancelled::add);
        admin.detach();

        assertEquals(1, scan(scanResult("cafe", "[ESS]", -70)).size());
        assertTrue(cancelled.isEmpty());
    }

    @Test
    public void scanWithNoResultsDeliversEmptyList() throws Exception {
        assertTrue(scan().isEmpty());
    }
}
