/*
 * Relays raw ADB traffic between a USB device's bulk endpoints and one TCP socket. startRelay
 * starts two daemon threads running UsbTcpRelayTask: one copies USB reads to the socket, the other
 * splits socket data into ADB messages for writeToUsb. Both threads read the shared running flag
 * and socket field, which the caller must set before starting, or the loops exit at once. close
 * clears running, then stopThreads closes the socket, waits for both threads and clears the
 * fields.
 */
package adb.actions;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ResultKt;

import kotlin.text.Charsets;

public final class UsbTcpBridge implements Closeable {

    /**
     * Used by both relay threads at once, one reading and one writing, on separate endpoints.
     */
    public final UsbDeviceConnection connection;
    public final UsbEndpoint readEndpoint;
    public final UsbEndpoint writeEndpoint;
    public Thread readThread;
    public ServerSocket serverSocket;
    public Socket socket;
    /**
     * Written by close and read on every pass of each relay loop; volatile so the threads see the
     * change without locking.
     */
    public volatile boolean running;
    public Thread writeThread;
    public int port;

    public UsbTcpBridge(UsbDeviceConnection connection, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        Intrinsics.checkNotNullParameter(readEndpoint, "readEndpoint");
        Intrinsics.checkNotNullParameter(writeEndpoint, "writeEndpoint");
        this.connection = connection;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    // Returns the 4-byte ADB command of a message, or its hex form if it cannot be decoded as text.
    public static String decodeCommand(byte[] bytes) {
        // Fewer than four bytes cannot hold a command, so "?" is returned.
        if (bytes.length < 4) {
            return "?";
        }
        int index = 0;
        String str;
        try {
            // Decodes only bytes 0 to 3; the rest of the array is ignored.
            str = new String(bytes, 0, 4, Charsets.UTF_8);
        } catch (Exception e) {
            Collection firstBytes = EmptyList.INSTANCE;
            ArrayList list;
            // Only the first four bytes are collected; because shorter arrays returned earlier,
            // the else branch below always handles exactly four bytes.
            if (4 < bytes.length) {
                list = new ArrayList<>(4);
                firstBytes = list;
                int length = bytes.length;
                int taken = 0;
                for (; index < length; index++) {
                    list.add(Byte.valueOf(bytes[index]));
                    if (++taken == 4) {
                        break;
                    }
                }
            } else {
                int length = bytes.length;
                if (length != 0) {
                    if (length != 1) {
                        list = new ArrayList<>(bytes.length);
                        firstBytes = list;
                        int length1 = bytes.length;
                        for (; index < length1; index++) {
                            list.add(Byte.valueOf(bytes[index]));
                        }
                    } else {
                        firstBytes = CollectionsKt.listOf(bytes[0]);
                    }
                }
            }
            // Joins with no separator and no limit, so bytes 1, 2, 3, 4 give "0x01020304".
            str = "0x" + CollectionsKt.joinToString(firstBytes, "", "", "", -1, "...", new ThrowableMapper(6));
        }
        return str;
    }

    public final void startRelay(Socket socket) throws IOException {
        // The streams are taken before any thread exists, so a socket that is already closed
        // throws here and no thread is started.
        OutputStream tcpOut = socket.getOutputStream();
        DataInputStream dataIn = new DataInputStream(socket.getInputStream());
        // Mode 0 copies USB to TCP and mode 1 copies TCP to USB; daemon threads do not keep the
        // process alive.
        Thread readThread = new Thread(new UsbTcpRelayTask(0, this, tcpOut), "usb-tcp-read");
        readThread.setDaemon(true);
        this.readThread = readThread;
        Thread writeThread = new Thread(new UsbTcpRelayTask(1, this, dataIn), "usb-tcp-write");
        writeThread.setDaemon(true);
        this.writeThread = writeThread;
        Thread thread3 = this.readThread;
        Intrinsics.checkNotNull(thread3);
        thread3.start();
        Thread thread4 = this.writeThread;
        Intrinsics.checkNotNull(thread4);
        thread4.start();
    }

    @Override
    public final void close() {
        // Cleared before the socket closes, so the relay threads treat the resulting IOException
        // as a normal stop and skip their "ended" log line.
        this.running = false;
        stopThreads();
        try {
            ServerSocket serverSocket = this.serverSocket;
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable th) {
            // Close errors are wrapped and dropped, so close itself does not throw for them.
            ResultKt.createFailure(th);
        }
        this.serverSocket = null;
        Log.d("UsbTcpBridge", "Bridge closed");
    }

    public final void stopThreads() {
        try {
            try {
                Socket socket = this.socket;
                if (socket != null) {
                    // Closing the socket unblocks the TCP->USB thread's blocking read; the
                    // USB->TCP thread notices the closed socket within its one-second transfer
                    // timeout.
                    socket.close();
                }
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            Thread readThread = this.readThread;
            if (readThread != null) {
                // Waits at most one second per thread; a thread still running after that is not
                // stopped, and its field is cleared anyway.
                readThread.join(1000L);
            }
            Thread writeThread = this.writeThread;
            if (writeThread != null) {
                writeThread.join(1000L);
            }
            this.socket = null;
            this.readThread = null;
            this.writeThread = null;
        } catch (Throwable th) {
            // checked exceptions such as InterruptedException are passed on unchanged
            throw sneakyThrow(th);
        }
    }

    // Writes the data to the USB endpoint in chunks of at least 512 bytes; returns -1 on failure.
    public final int writeToUsb(byte[] data, int length) {
        int written = 0;
        int offset = 0;
        while (written < length) {
            int remaining = length - written;
            int maxPacketSize = this.writeEndpoint.getMaxPacketSize();
            // The chunk size is the endpoint's max packet size, raised to 512 when smaller.
            if (maxPacketSize < 512) {
                maxPacketSize = 512;
            }
            int chunkLength = Math.min(remaining, maxPacketSize);
            // offset moves by the bytes actually sent, so a partial transfer continues from where
            // it stopped; 1300 bytes with a 64-byte packet size go out as 512, 512 and 276 when
            // each transfer completes.
            int n = this.connection.bulkTransfer(this.writeEndpoint, data, offset, chunkLength, 5000);
            if (n < 0) {
                // Bytes already sent are not reported once a transfer fails.
                return -1;
            }
            written += n;
            offset += n;
        }
        return written;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, leaves the method as is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
