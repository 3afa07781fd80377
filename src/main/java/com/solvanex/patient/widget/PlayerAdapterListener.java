/*
 * Control contract for a media player: load by string id, play, pause, seek, reset, release and
 * ask whether it is playing.
 */
package com.solvanex.patient.widget;

public interface PlayerAdapterListener {

    void  loadMedia(String resourceId);

    boolean isPlaying();

    void  release();

    void  pause();

    void  reset();

    void  play();

    void  medisaPreparedCompled();

    void  seekTo(int position);

}
