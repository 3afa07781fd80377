/*
 * Observer subject that registers ICOMWatcher objects and forwards raw byte arrays to them.
 */
package com.cynenix.micms.interfaces;

public interface ICOMWatched {
    void addWatcher(ICOMWatcher watcher);
    void removeWatcher(ICOMWatcher watcher);
    void notifyWatchers(byte[] data);
}
