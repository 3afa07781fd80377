/*
 * Receives waveform updates packed into an Android Intent.
 */
package com.cynenix.micms.interfaces;

import android.content.Intent;

public interface IWaveUpdateListener {
    void updateWave(Intent waveIntent);
}
