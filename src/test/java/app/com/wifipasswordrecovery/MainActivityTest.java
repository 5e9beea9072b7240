/*
 * Runs the screen end to end under Robolectric. It gives the shadow WifiManager a current
 * connection and two scan results, then launches the activity. It idles the main looper until an
 * adapter appears, then checks the row count, the order and each row's icons and text.
 */
package app.com.wifipasswordrecovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import static bb.aa.com.wifipasswordrecovery.network.WifiAdminTest.scanResult;
import static bb.aa.com.wifipasswordrecovery.network.WifiAdminTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsScannedNetworksStrongestFirst() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Marking "home" as connected is what should turn its action icon into connect instead of
        // click_it.
        shadowOf(info).setSSID("home");
        shadowOf(wifiManager).setConnectionInfo(info);
        // The results are listed weakest first, so the row assertions show that sorting happened:
        // home at -20 must come above cafe at -90.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("cafe", "[WPA2-PSK-CCMP][ESS]", -90),
                scanResult("home", "[ESS]", -20)));

        // setup() drives the activity through onResume, which attaches it and starts the scan.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The results arrive asynchronously, so the looper is idled until onResults has set an
        // adapter.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        // home is open at -20, which is at or above -25, so it gets wifi_4.
        assertRow(list, 0, R.mipmap.wifi_4, "home", R.mipmap.connect);
        // cafe is WPA at -90, which is below -75, so it gets the weakest lock icon.
        assertRow(list, 1, R.mipmap.wifi_lock_1, "cafe", R.mipmap.click_it);
    }

    private static void assertRow(ListView list, int position, int res, String ssid, int oprRes) {
        // A null convertView forces a newly inflated row. The icons are compared by the resource
        // id their drawables were created from.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(res, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(ssid, ((TextView) row.findViewById(R.id.ssid)).getText().toString());
        assertEquals(oprRes, shadowOf(((ImageView) row.findViewById(R.id.opr)).getDrawable()).getCreatedFromResId());
    }
}
