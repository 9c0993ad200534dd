/*
 * Plain holder for one beacon's address, RSSI text and distance, with package-private fields set
 * directly.
 */
package alnolor.emr.com.alnolor.beacon;

public class BeaconDevice {
    public String getAddress() {
        return address;
    }

    String address;

    public String getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }

    String rssi;
    double distance;
}
