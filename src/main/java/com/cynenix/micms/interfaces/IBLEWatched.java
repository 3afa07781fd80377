/*
 * Observer subject that registers IBLEWatcher objects and pushes batches of sample values to them,
 * with a source flag and a section number.
 */
package com.cynenix.micms.interfaces;

import java.util.List;

public interface IBLEWatched {
    void addWatcher(IBLEWatcher watcher);

    void removeWatcher(IBLEWatcher watcher);

    void removeAll();

    void notifyWatchers(List<Short> datas, boolean isFromDevice, short section);
}
