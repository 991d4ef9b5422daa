/*
 * Static wrappers, each making one Android framework call from newer platform releases with its
 * arguments fixed. Several of them configure an ImageReader.Builder made by
 * createImageReaderBuilder, and the class keeps no state.
 */
package adb.actions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

public abstract class AndroidApiCompat {
    public static PackageManager.ResolveInfoFlags createResolveFlags() {
        // Zero means no resolve flags are set.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // Registers at the default priority, so callbacks registered at a higher priority are
        // offered back events first.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }

    public static ArrayList getSelectedItems(Bundle bundle) {
        // Uses the typed lookup under the key "selectedItems"; the raw ArrayList return leaves
        // element types to the caller.
        return bundle.getParcelableArrayList("selectedItems", Parcelable.class);
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread with no timeout until the fence signals.
        syncFence.awaitForever();
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        // With the PRIVATE format the buffer layout is left to the implementation, so the images
        // expose no CPU-readable planes.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void noOp() {
    }

    public static Object getUsbDeviceExtra(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }

    public static void setVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void limitMaxImages(ImageReader.Builder builder) {
        // Caps at six the number of images the reader can have acquired at once.
        builder.setMaxImages(6);
    }
}
