/*
 * Runnable whose target and stream are untyped and cast according to the mode, so each mode must
 * be given matching objects. The two relay modes run until the bridge's running flag is cleared,
 * its socket is null or closed, or an I/O or USB write error occurs. Mode 1 closes the socket on
 * exit, which in turn ends mode 0.
 */
package adb.actions;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import kotlin.ResultKt;

// mode 0 relays USB to TCP, mode 1 relays TCP to USB, any other mode schedules the profile installer work
public final class UsbTcpRelayTask implements Runnable {

    public final int mode;
    public final Object target;
    public final Object stream;

    public UsbTcpRelayTask(int mode, Object target, Object stream) {
        this.mode = mode;
        this.target = target;
        this.stream = stream;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                UsbTcpBridge bridge = (UsbTcpBridge) this.target;
                OutputStream out = (OutputStream) this.stream;
                // One bulk transfer fills at most this 16 KB buffer, and every byte read is
                // forwarded.
                byte[] buf = new byte[16384];
                Log.d("UsbTcpBridge", "USB->TCP relay started");
                int msgCount = 0;
                while (bridge.running) {
                    try {
                        Socket socket = bridge.socket;
                        if (socket == null || socket.isClosed()) {
                            break;
                        }
                        // The one-second timeout makes the loop recheck running and the socket at
                        // least once a second; a timed-out or empty read returns zero or less and
                        // is skipped.
                        int nBytes = bridge.connection.bulkTransfer(bridge.readEndpoint, buf, buf.length, 1000);
                        if (nBytes > 0) {
                            msgCount++;
                            // Only the first ten transfers are logged, so log output stays
                            // bounded.
                            if (msgCount <= 10) {
                                // decodeCommand looks at the first four bytes of this transfer,
                                // which name a command only when the transfer begins with a
                                // message header.
                                Log.d("UsbTcpBridge", "USB->TCP: " + nBytes + " bytes (cmd=" + (nBytes >= 4 ? UsbTcpBridge.decodeCommand(buf) : "?") + ", msg#" + msgCount + ")");
                            }
                            out.write(buf, 0, nBytes);
                            out.flush();
                        }
                    } catch (IOException e) {
                        // An error after close cleared running is an expected stop, so only the
                        // final "stopped" line is logged.
                        if (bridge.running) {
                            Log.d("UsbTcpBridge", "USB->TCP ended: " + e.getMessage());
                        }
                        Log.d("UsbTcpBridge", "USB->TCP stopped (msgs=" + msgCount + ")");
                        return;
                    }
                }
                Log.d("UsbTcpBridge", "USB->TCP stopped (msgs=" + msgCount + ")");
                return;
            }
            case 1: {
                UsbTcpBridge bridge = (UsbTcpBridge) this.target;
                DataInputStream din = (DataInputStream) this.stream;
                Log.d("UsbTcpBridge", "TCP->USB relay started (ADB message splitting enabled)");
                int msgCount = 0;
                try {
                    while (bridge.running) {
                        Socket socket = bridge.socket;
                        if (socket == null || socket.isClosed()) {
                            break;
                        }
                        // each ADB message starts with a 24-byte header; the payload length is at offset 12
                        byte[] headerBuf = new byte[24];
                        // readFully blocks until all 24 bytes arrive and throws EOFException, an
                        // IOException, if the peer closes mid-header.
                        din.readFully(headerBuf);
                        String cmdStr = UsbTcpBridge.decodeCommand(headerBuf);
                        ByteBuffer wrap = ByteBuffer.wrap(headerBuf, 12, 4);
                        // Little-endian, so bytes 0x00 0x01 0x00 0x00 at offsets 12 to 15 give
                        // 256.
                        int dataLen = wrap.order(ByteOrder.LITTLE_ENDIAN).getInt();
                        msgCount++;
                        if (msgCount <= 10) {
                            Log.d("UsbTcpBridge", "TCP->USB msg#" + msgCount + ": cmd=" + cmdStr + " dataLen=" + dataLen);
                        }
                        // The header goes out as its own transfer before any payload.
                        int headerSent = bridge.writeToUsb(headerBuf, headerBuf.length);
                        if (headerSent < 0) {
                            Log.e("UsbTcpBridge", "USB write header FAILED: " + headerSent);
                            break;
                        }
                        // A zero or negative length sends the header alone and moves on to the
                        // next message.
                        if (dataLen > 0) {
                            // the payload is passed on in blocks so that the buffer does not depend on the announced length
                            byte[] data = new byte[Math.min(dataLen, 16384)];
                            int payloadSent = 0;
                            int remaining = dataLen;
                            while (remaining > 0) {
                                // For dataLen 40000 the buffer is 16384 bytes and the chunks are
                                // 16384, 16384 and 7232.
                                int chunk = Math.min(remaining, data.length);
                                din.readFully(data, 0, chunk);
                                int written = bridge.writeToUsb(data, chunk);
                                // Keeping the negative code in payloadSent lets the check below stop the
                                // relay.
                                if (written < 0) {
                                    payloadSent = written;
                                    break;
                                }
                                payloadSent += written;
                                remaining -= chunk;
                            }
                            if (payloadSent < 0) {
                                Log.e("UsbTcpBridge", "USB write payload FAILED: " + payloadSent);
                                break;
                            } else if (msgCount <= 10) {
                                Log.d("UsbTcpBridge", "TCP->USB: header=" + headerSent + " payload=" + payloadSent + " bytes sent");
                            }
                        }
                    }
                } catch (IOException e) {
                    if (bridge.running) {
                        Log.d("UsbTcpBridge", "TCP->USB ended: " + e.getMessage());
                    }
                } finally {
                    try {
                        Socket socket = bridge.socket;
                        if (socket != null) {
                            // Closing the socket here also ends the USB->TCP loop, which checks
                            // isClosed on each pass.
                            socket.close();
                        }
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                    }
                }
                Log.d("UsbTcpBridge", "TCP->USB stopped (msgs=" + msgCount + ")");
                return;
            }
            default: {
                ((ProfileInstallerInitializer) this.target).getClass();
                // From API 28 an async handler is used, so the posted message is not held back by
                // synchronization barriers on the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // the delay is 5 seconds plus a random jitter below one second
                int jitter = new Random().nextInt(1000);
                // jitter is 0 to 999, so the delay is 5000 to 5999 ms.
                handler.postDelayed(() -> ProfileInstaller.writeProfile((Context) this.stream), jitter + 5000);
                return;
            }
        }
    }
}
