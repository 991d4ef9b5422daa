/*
 * Reads the current window insets through the WindowManager obtained for the given context and
 * wraps them as a WindowInsetsCompat. The single shared instance holds no state.
 */
package compat;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

import core.WindowInsetsCompat;

public final class WindowInsetsHelper {

    public static final WindowInsetsHelper instance = new WindowInsetsHelper();

    public final WindowInsetsCompat getWindowInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics reflects the window's present size and insets, not its maximum
        // bounds.
        WindowInsets windowInsets = ((WindowManager) ToStringAppender.getSystemService(context)).getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
