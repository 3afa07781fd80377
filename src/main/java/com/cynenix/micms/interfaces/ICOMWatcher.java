/*
 * Receives each raw byte array pushed by an ICOMWatched subject.
 */
package com.cynenix.micms.interfaces;

public interface ICOMWatcher {
    void update(byte[] data);
}
