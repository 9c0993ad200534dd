/*
 * Extends SimpleAdapter, keeping its normal key-to-view binding while alternating each row's
 * background between two colours by position.
 */
package alnolor.emr.com.alnolor.puntos;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

public class RowColorAdapter extends SimpleAdapter {

        // alternating row backgrounds
        private int[] rowColors = {0x30FFFFFF, 0x30A9A9A9};

        public RowColorAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 4 gives 4 % 2 = 0 and takes the first colour, while row 5 takes the second. The
            // colour is set every time because a recycled convertView may still carry another
            // row's colour.
            View v = super.getView(position, convertView, parent);
            int colorPos = position % rowColors.length;
            v.setBackgroundColor(rowColors[colorPos]);
            return v;
        }
}
