// Part of the stand-in for the YouTube Android Player API (not a class of the real library):
// the player YouTubePlayerFragment hands out. Nothing plays; it keeps the cued video and its flags.
package com.google.android.youtube.player;

public final class StandInYouTubePlayer implements YouTubePlayer {
    private int fullscreenControlFlags;
    private boolean showFullscreenButton = true;
    private String cuedVideoId;
    private boolean playing;

    StandInYouTubePlayer() {
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
        fullscreenControlFlags = flags;
    }

    @Override
    public void addFullscreenControlFlag(int flag) {
        fullscreenControlFlags |= flag;
    }

    @Override
    public void setShowFullscreenButton(boolean show) {
        showFullscreenButton = show;
    }

    @Override
    public void cueVideo(String videoId) {
        cuedVideoId = videoId;
        playing = false;
    }

    @Override
    public void play() {
        playing = true;
    }

    public String getCuedVideoId() {
        return cuedVideoId;
    }

    public int getFullscreenControlFlags() {
        return fullscreenControlFlags;
    }

    public boolean isFullscreenButtonShown() {
        return showFullscreenButton;
    }

    public boolean isPlaying() {
        return playing;
    }
}
