// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeInitializationResult.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID
}
