/*
 * Callback contract through which a player reports its duration, position, state changes and
 * completion.
 */
package com.solvanex.patient.widget;

public interface PlaybackInfoListener {

    void onDurationChanged(int duration);
    void onPositionChanged(int position);
    void onStateChanged(int state);
    void onPlaybackCompleted();

}
