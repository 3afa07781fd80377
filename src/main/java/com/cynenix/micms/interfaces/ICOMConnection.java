/*
 * Contract for a connection initialised with a context and Handler. connect reports success; then
 * a listener starts, raw bytes can be written, and an upgrade from a file proceeds step by step,
 * with the last frame resendable.
 */
package com.cynenix.micms.interfaces;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public interface ICOMConnection extends IConnection {
    ICOMConnection init(Context context, Handler handler);

    boolean connect();

    void startCOMListener();

    void write(byte[] data);

    void startUpgrade(File file);

    void upgrading();

    void reUpgradeLastFrame();
}
