/*
 * Keeps at most one outgoing RFCOMM link to a classic Bluetooth device and turns its life into
 * listener calls on the main thread. connect() cancels any current Link, stores a new one in mLink
 * and starts its thread. That thread opens the socket, reads chunks and posts connected, received,
 * failed or ended reports through mHandler. mLink is swapped only under the instance lock, and a
 * Link clears it only while it is still the current one, so an old link cannot remove a newer one.
 * mState and each Link's mConnected are written only inside posted runnables, so they change in
 * the order the listeners hear of them.
 */
package com.solvanex.patient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth serial-port (SPP) client: one RFCOMM link to a device, read in its own thread.
 * States, received chunks and the link's end are reported to the listeners on the main thread.
 */
public class BluetoothSPP {
    /** Serial port profile. */
    private static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Another phone that runs the same service. */
    private static final UUID UUID_ANDROID_DEVICE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);

        void onDataReceived(byte[] data, int length);
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener mDataReceivedListener;
    private BluetoothStateListener mStateListener;
    private BluetoothConnectionListener mConnectionListener;

    private boolean mServiceAvailable = false;
    private boolean mIsAndroid = false;
    /**
     * Written only on the main thread. send() reads it from its caller's thread and refuses to
     * write unless it is STATE_CONNECTED.
     */
    private int mState = BluetoothState.STATE_NONE;
    /**
     * Holds the current link or null. It is replaced by connect(), and cleared by close() and by a
     * link that fails or ends while it is still current.
     */
    private Link mLink;

    public BluetoothSPP(Context context) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        mStateListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mConnectionListener = listener;
    }

    public boolean isBluetoothEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return mServiceAvailable;
    }

    public void setupService() {
        mServiceAvailable = true;
    }

    /** isAndroid: the other end is a phone running this service rather than a serial device. */
    public void startService(boolean isAndroid) {
        // Only records the mode and reports STATE_LISTEN. The mode takes effect at the next
        // connect(), where it selects UUID_ANDROID_DEVICE instead of the serial profile UUID.
        mIsAndroid = isAndroid;
        setState(BluetoothState.STATE_LISTEN);
    }

    public void stopService() {
        // close() cancels the link without reporting its end, so listeners get only the STATE_NONE
        // posted next and no onDeviceDisconnected.
        close();
        setState(BluetoothState.STATE_NONE);
    }

    public void connect(String address) {
        connect(mAdapter.getRemoteDevice(address));
    }

    /** Connects to the device named by the extra BluetoothState.EXTRA_DEVICE_ADDRESS, and returns it. */
    public BluetoothDevice connect(Intent data) {
        BluetoothDevice device = mAdapter.getRemoteDevice(data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
        connect(device);
        return device;
    }

    private synchronized void connect(BluetoothDevice device) {
        // The old link is canceled first, so its thread stops quietly, because ended() ignores a
        // lost link once it is canceled, and cannot report over the new one.
        close();
        mLink = new Link(device);
        setState(BluetoothState.STATE_CONNECTING);
        mLink.start();
    }

    /** Ends the link; the listeners hear of it as of any end of a link. */
    public void disconnect() {
        Link link = mLink;
        close();
        if (link != null) {
            // Passing false bypasses the canceled check in ended(), so a deliberate disconnect
            // still posts STATE_NONE and, if the link was up, onDeviceDisconnected. Nothing
            // happens when no link exists.
            link.ended(false);
        }
    }

    public void send(byte[] data, boolean crlf) {
        Link link = mLink;
        // Data is dropped without notice unless a link exists, it has been announced as connected,
        // and the state is STATE_CONNECTED.
        if (link == null || !link.mConnected || mState != BluetoothState.STATE_CONNECTED) {
            return;
        }
        if (crlf) {
            // copyOf builds a longer array, so the caller's array is left as it is; for example
            // {0x41} becomes {0x41, 0x0D, 0x0A}.
            data = Arrays.copyOf(data, data.length + 2);
            data[data.length - 2] = 0x0D;
            data[data.length - 1] = 0x0A;
        }
        link.write(data);
    }

    private synchronized void close() {
        if (mLink != null) {
            mLink.cancel();
            mLink = null;
        }
    }

    private void setState(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mState = state;
                if (mStateListener != null) {
                    mStateListener.onServiceStateChanged(state);
                }
            }
        });
    }

    /** One connection: connects, then reads until the link ends. */
    private class Link extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;
        private OutputStream mOut;
        /**
         * Set by cancel() from any thread. The read loop, the failure path, ended() and the posted
         * data reports all check it, so a canceled link goes silent.
         */
        private volatile boolean mCanceled = false;
        private boolean mConnected = false;

        Link(BluetoothDevice device) {
            mDevice = device;
            setDaemon(true);
        }

        @Override
        public void run() {
            InputStream in;
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(mIsAndroid ? UUID_ANDROID_DEVICE : UUID_OTHER_DEVICE);
                if (mAdapter.isDiscovering()) {
                    mAdapter.cancelDiscovery();
                }
                mSocket.connect();
                in = mSocket.getInputStream();
                mOut = mSocket.getOutputStream();
            } catch (IOException e) {
                // Closing the socket from cancel() also makes connect() throw. That case goes
                // unreported, because whoever canceled this link has already replaced or dropped
                // it.
                if (!mCanceled) {
                    failed();
                }
                return;
            }
            connected();
            byte[] buffer = new byte[1024];
            try {
                int length;
                while (!mCanceled && (length = in.read(buffer)) > 0) {
                    // A copy of exactly length bytes is posted, because the next read() refills
                    // buffer before the main thread handles this chunk; 5 bytes read give a 5-byte
                    // array.
                    received(Arrays.copyOf(buffer, length));
                }
            } catch (IOException e) {
                // the link is gone
            }
            ended(true);
        }

        void write(byte[] data) {
            try {
                mOut.write(data);
                mOut.flush();
            } catch (IOException e) {
                // A failed write ends the link from the writer's thread. ended() cancels the
                // socket, which also stops the read loop, and that loop's own ended(true) then
                // returns early.
                ended(true);
            }
        }

        void cancel() {
            mCanceled = true;
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }

        private void connected() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = true;
                    mState = BluetoothState.STATE_CONNECTED;
                    if (mStateListener != null) {
                        mStateListener.onServiceStateChanged(BluetoothState.STATE_CONNECTED);
                    }
                    if (mConnectionListener != null) {
                        mConnectionListener.onDeviceConnected(mDevice.getName(), mDevice.getAddress());
                    }
                }
            });
        }

        private void received(final byte[] data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checks mCanceled again on the main thread, because a chunk may have been
                    // posted just before the link was canceled.
                    if (mDataReceivedListener != null && !mCanceled) {
                        mDataReceivedListener.onDataReceived(data, new String(data));
                        mDataReceivedListener.onDataReceived(data, data.length);
                    }
                }
            });
        }

        private void failed() {
            synchronized (BluetoothSPP.this) {
                // Cleared only if no newer link has taken its place. A failed connect leaves mLink
                // null, so send() and disconnect() find nothing.
                if (mLink == this) {
                    mLink = null;
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mState = BluetoothState.STATE_NONE;
                    if (mStateListener != null) {
                        mStateListener.onServiceStateChanged(BluetoothState.STATE_NONE);
                    }
                    if (mConnectionListener != null) {
                        mConnectionListener.onDeviceConnectionFailed();
                    }
                }
            });
        }

        /** Reports the end of the link once: lost (from the link) or ended by disconnect(). */
        void ended(boolean lost) {
            // A link already canceled by close() or by an earlier ended() call stays silent when
            // its thread later sees the socket close. disconnect() passes false so that it is
            // reported anyway.
            if (lost && mCanceled) {
                return;
            }
            cancel();
            synchronized (BluetoothSPP.this) {
                if (mLink == this) {
                    mLink = null;
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // It is false when connected() has not run, for example after a disconnect()
                    // during connecting; such an end reports only STATE_NONE.
                    boolean wasConnected = mConnected;
                    mConnected = false;
                    if (mLink != null) {
                        return; // a newer link reports its own states
                    }
                    mState = BluetoothState.STATE_NONE;
                    if (mStateListener != null) {
                        mStateListener.onServiceStateChanged(BluetoothState.STATE_NONE);
                    }
                    if (wasConnected && mConnectionListener != null) {
                        mConnectionListener.onDeviceDisconnected();
                    }
                }
            });
        }
    }
}
