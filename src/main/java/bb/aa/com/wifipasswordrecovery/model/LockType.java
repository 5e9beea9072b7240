/*
 * Security kinds that a scanned network is classed as.
 */
package bb.aa.com.wifipasswordrecovery.model;

public enum LockType {
    NONE, WEP, WPA
}
