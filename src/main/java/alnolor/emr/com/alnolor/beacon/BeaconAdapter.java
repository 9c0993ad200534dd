/*
 * Renders each BeaconDevice as a row from R.layout.beacon showing its address, RSSI and distance,
 * with the row background coloured by signal strength. It keeps its own reference to the list it
 * passes to ArrayAdapter and reads rows from it by position.
 */
package alnolor.emr.com.alnolor.beacon;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import alnolor.emr.com.alnolor.R;

public class BeaconAdapter extends ArrayAdapter<BeaconDevice> {

    /**
     * Static and shared by every row; it pads to two integer digits and two decimals, e.g. 3.456
     * becomes "03.46".
     */
    private static DecimalFormat distanceFormat = new DecimalFormat("00.00");
    private final Context context;
    private final ArrayList<BeaconDevice> devices;
    public BeaconAdapter(Context context, ArrayList<BeaconDevice> devices) {
        super(context, R.layout.beacon, devices);
        this.context = context;
        this.devices = devices;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row view is inflated on every call; convertView is not reused.
        View deviceView = inflater.inflate(R.layout.beacon, parent, false);

        LinearLayout llDevice = (LinearLayout) deviceView.findViewById(R.id.llbeacon);
        TextView tvDevice = (TextView) deviceView.findViewById(R.id.txt_device);
        TextView tvRssi = (TextView) deviceView.findViewById(R.id.txt_intensidad);
        TextView tvDistance = (TextView) deviceView.findViewById(R.id.txt_distancia);
        tvDevice.setText(devices.get(position).getAddress());
        // One fixed address is shown as a fixed label instead of the raw address.
        if( devices.get(position).getAddress().equals("00:1E:C0:22:AA:87")){
            tvDevice.setText("Beacon Principal");
        }
        tvRssi.setText(devices.get(position).getRssi());
        tvDistance.setText(distanceFormat.format(devices.get(position).getDistance()) + " m");


        // The RSSI is stored as text and parsed back here, so a non-numeric value throws
        // NumberFormatException.
        int rssi = Integer.parseInt(devices.get(position).getRssi());

        // Below -40 is red and -40 or stronger is green, e.g. -55 is red and -35 green.
        if (rssi < -40) {
            llDevice.setBackgroundColor(Color.RED);
        }
        else {
            llDevice.setBackgroundColor(Color.GREEN);
        }

        return deviceView;
    }
}
