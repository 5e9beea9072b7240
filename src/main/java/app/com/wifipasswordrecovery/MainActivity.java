/*
 * Shows the nearby networks as a list for as long as the screen is in the foreground. onCreate
 * builds a single WifiAdmin. onResume registers the activity as its results view and onPause
 * removes it. Each onResults call replaces the list's adapter with rows showing a signal icon, the
 * SSID and an action icon.
 */
package app.com.wifipasswordrecovery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import bb.aa.com.wifipasswordrecovery.network.WifiAdmin;
import bb.aa.com.wifipasswordrecovery.network.WifiContracts;
import bb.aa.com.wifipasswordrecovery.network.WifiNetwork;

/**
 * Lists the nearby Wi-Fi networks that WifiAdmin scans while the screen is shown.
 */
public class MainActivity extends Activity implements WifiContracts.ScanView {
    /**
     * Created in onCreate, so onResume and onPause can rely on it being non-null.
     */
    private WifiAdmin wifiAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        wifiAdmin = new WifiAdmin(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with detach in onPause; the tests show that detach cancels a pending scan, so no
        // results are delivered to a paused screen.
        wifiAdmin.attach(this);
    }

    @Override
    protected void onPause() {
        wifiAdmin.detach();
        super.onPause();
    }

    /**
     * Each delivery builds a fresh adapter over the list exactly as given, so rows keep the order
     * WifiAdmin delivered and no sorting happens here.
     */
    @Override
    public void onResults(List<WifiNetwork> results) {
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<WifiNetwork>(this, R.layout.item_wifi, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only a null convertView inflates item_wifi; all
                // three views are set below, so no data from an earlier position remains.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_wifi, parent, false);
                WifiNetwork network = getItem(position);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(network.getRes());
                ((TextView) row.findViewById(R.id.ssid)).setText(network.getSSID());
                ((ImageView) row.findViewById(R.id.opr)).setImageResource(network.getOprRes());
                return row;
            }
        });
    }
}
