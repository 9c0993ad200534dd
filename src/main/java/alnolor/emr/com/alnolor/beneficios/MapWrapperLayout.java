package alnolor.emr.com.alnolor.beneficios;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout personalizado para el globo informativo de los marcadores en el mapa.
 */
public class MapWrapperLayout extends RelativeLayout {
    /**
     * marker and markerView are always set together by setMarker. Touches are forwarded only while
     * the marker, map and view are all present.
     */
    private com.google.android.gms.maps.model.Marker marker;
    private com.google.android.gms.maps.GoogleMap map;
    private int offsetY;
    private View markerView;

    public MapWrapperLayout(Context context) {super(context); }
    public MapWrapperLayout(Context context, AttributeSet attrs) {super(context, attrs);}
    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}

    public void setMap(com.google.android.gms.maps.GoogleMap map,int bottomOffset) {
        this.map = map;
        this.offsetY = bottomOffset;
    }
    public void setMarker(com.google.android.gms.maps.model.Marker marker,View markerView) {
        this.marker = marker;
        this.markerView = markerView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        if(marker != null && marker.isInfoWindowShown() && map != null && markerView != null) {
//     make a copy of the MotionEvent and adjust it's location
//     so it is relative to the markerView container
//     then dispatch the event on the markerView
            Point markerScreenPosition = map.getProjection().toScreenLocation(marker.getPosition());

            // A copy is offset, so the original event reaches super with unchanged coordinates.
            MotionEvent copyEv = MotionEvent.obtain(ev);
            // This moves screen coordinates so the marker point lands offsetY below the bottom
            // centre of markerView. For example, a marker at (500, 800), a 200×100 view and an
            // offset of 20 map a touch at (450, 760) to (50, 80).
            copyEv.offsetLocation(-markerScreenPosition.x + (markerView.getWidth()/2), -markerScreenPosition.y + markerView.getHeight()+offsetY);
            consumed = markerView.dispatchTouchEvent(copyEv);
        }

        // The layout itself still gets the event whenever markerView doesn't consume it.
        return consumed || super.dispatchTouchEvent(ev);
    }
}
