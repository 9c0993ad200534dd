/*
 * Touch listener for a view inside a map info window that gives the view a pressed look and turns
 * a completed tap into an onLongPress call for the current marker. A down event inside the view
 * sets the pressed background. An up event schedules pressRunnable 150 ms later, which restores
 * the normal background and calls onLongPress only if the press is still active. A cancel, or a
 * touch outside the view's bounds, releases the press without the callback. The marker's info
 * window is shown again on each change of state so the new background appears.
 */
package alnolor.emr.com.alnolor.beneficios;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public abstract class MarkerTouchListener implements View.OnTouchListener {

    private final View view;
    private final Drawable normalBackground;
    private final Drawable pressedBackground;
    private final Handler handler = new Handler();

    private Marker marker;

    private boolean pressed = false;

    public MarkerTouchListener(View view, Drawable normalBackground, Drawable pressedBackground) {
        this.view = view;
        this.normalBackground = normalBackground;
        this.pressedBackground = pressedBackground;
    }

    private void onPress() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(pressRunnable);
            view.setBackgroundDrawable(pressedBackground);
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Returns true only when a press was active, so pressRunnable calls onLongPress at most once
     * per press.
     */
    private boolean onRelease() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(pressRunnable);
            view.setBackgroundDrawable(normalBackground);
            if (marker != null) {
                marker.showInfoWindow();
            }
            return true;
        }
        return false;
    }

    protected abstract void onLongPress(View v,
                                        Marker marker);

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    private final Runnable pressRunnable = new Runnable() {
        @Override
        public void run() {
            if (onRelease()) {
                onLongPress(view, marker);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (0f <= event.getX() && event.getX() <= view.getWidth() && 0f <= event.getY() && event.getY() <= view.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onPress();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onRelease();
                    break;
                case MotionEvent.ACTION_UP:
                    handler.postDelayed(pressRunnable, 150);
                    break;
            }
        } else {
            onRelease();
        }
        // Returns false, so the event is not consumed and other handling of the touch still runs.
        return false;
    }
}
