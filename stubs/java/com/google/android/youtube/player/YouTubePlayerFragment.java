// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerFragment:
// a framework Fragment whose view is a plain FrameLayout; initialize reports, on the main looper,
// success with this fragment's one player (a StandInYouTubePlayer), or DEVELOPER_KEY_INVALID for an empty key.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private StandInYouTubePlayer player;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (player == null) {
            player = new StandInYouTubePlayer();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerFragment.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
                }
            }
        });
    }
}
