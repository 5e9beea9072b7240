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

import java.util.List;
import java.util.function.BooleanSupplier;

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
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(-level);
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** Idles the main looper until done, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(config);
    }

    @Test
    public void connectAddsAndEnablesNewNetworkThenReleasesLock() {
        assertTrue(admin.connect("home", "secret", 3));

        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"home\"", saved.get(0).SSID);
        assertEquals("\"secret\"", saved.get(0).preSharedKey);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(saved.get(0).networkId));
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void connectEnablesSavedNetworkByIdAndReconnects() {
        int id = save("home");

        assertTrue(admin.connect("home", "secret", 3));

        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals(id, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals(id, admin.getConnectionInfo().getNetworkId());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void forgetRemovesOnlyASavedSsid() {
        save("home");
        save("cafe");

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

        WifiConfiguration config = admin.buildConfiguration("home", "key", 2);

        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertEquals("\"key\"", config.wepKeys[0]);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }
}
