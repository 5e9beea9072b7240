/*
 * Holds a shared comparator for ordering scanned networks by signal level.
 */
package app.com.wifipasswordrecovery;

import java.util.Comparator;

import bb.aa.com.wifipasswordrecovery.network.WifiNetwork;

public class WifiActions {

    /**
     * Strongest level first.
     */
    public static final Comparator<WifiNetwork> LEVEL_COMPARATOR = new Comparator<WifiNetwork>() {
        @Override
        public int compare(WifiNetwork lhs, WifiNetwork rhs) {
            // The arguments are swapped to sort descending: lhs -20 and rhs -90 give compare(-90,
            // -20) < 0, so -20 sorts first.
            return Integer.compare(rhs.getLevel(), lhs.getLevel());
        }
    };
}
