/*
 * Plain stand-in, written for this project, for the USB serial chip handle of FTDI's D2XX Java
 * library (com.ftdi.j2xx), which no registry serves. It is a byte pipe: what the app writes goes
 * to the far end (a Chip, the device's stand-in), and what the far end answers waits in the receive
 * queue until the app reads it. The line settings
 * (baud rate, bits, flow control, latency) change nothing here; only the members that the app calls
 * are here.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FT_Device {
    /** The device on the other end of the serial line. */
    public interface Chip {
        void received(FT_Device port, byte[] bytes);
    }

    private final Chip chip;
    private final ByteArrayOutputStream queue = new ByteArrayOutputStream();
    private boolean open;

    public FT_Device(Chip chip) {
        this.chip = chip;
    }

    /** Called by the far end: the bytes arrive in the receive queue all at once. */
    public synchronized void answer(byte[] bytes) {
        if (open) {
            queue.write(bytes, 0, bytes.length);
        }
    }

    synchronized void open() {
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
        queue.reset();
    }

    public int write(byte[] data, int length) {
        if (!isOpen()) {
            return -1;
        }
        chip.received(this, Arrays.copyOf(data, length));
        return length;
    }

    public synchronized int getQueueStatus() {
        return queue.size();
    }

    public synchronized int read(byte[] data, int length) {
        byte[] all = queue.toByteArray();
        int n = Math.min(length, all.length);
        System.arraycopy(all, 0, data, 0, n);
        queue.reset();
        queue.write(all, n, all.length - n);
        return n;
    }

    public synchronized boolean resetDevice() {
        queue.reset();
        return open;
    }

    public synchronized boolean setBitMode(byte mask, byte mode) {
        return open;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        return open;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    public synchronized boolean setLatencyTimer(byte latency) {
        return open;
    }
}
