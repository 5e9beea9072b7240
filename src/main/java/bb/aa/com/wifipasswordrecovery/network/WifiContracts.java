/*
 * Declares the view callback that receives scanned networks and the presenter's attach and detach
 * calls.
 */
package bb.aa.com.wifipasswordrecovery.network;

import java.util.List;

public class WifiContracts {

    public interface ScanView {
        /**
         * 接收扫描到的附近 wifi 热点
         */
        void onResults(List<WifiNetwork> results);
    }

    public interface Presenter {

        void detach();

        void attach(ScanView scanView);


    }

}
