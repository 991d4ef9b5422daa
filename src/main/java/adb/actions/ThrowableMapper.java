/*
 * Function object whose behaviour is picked by the mode fixed at construction: modes 0, 2 and 4
 * return a throwable's cause, modes 1, 3 and 5 its message, mode 6 formats a byte as two hex
 * digits, and any other mode tests for null. decodeCommand in UsbTcpBridge uses mode 6 to render
 * bytes.
 */
package adb.actions;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

// Small function objects selected by mode: cause or message of a throwable, hex form of a byte, or a null test.
public final class ThrowableMapper implements Function1 {

    public final int mode;

    public ThrowableMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0: {
                Throwable e = (Throwable) value;
                // A null throwable throws here instead of producing null.
                Intrinsics.checkNotNullParameter(e, "it");
                return e.getCause();
            }
            case 1: {
                Throwable e = (Throwable) value;
                Intrinsics.checkNotNullParameter(e, "it");
                return e.getMessage();
            }
            case 2: {
                Throwable e = (Throwable) value;
                Intrinsics.checkNotNullParameter(e, "it");
                return e.getCause();
            }
            case 3: {
                Throwable e = (Throwable) value;
                Intrinsics.checkNotNullParameter(e, "it");
                return e.getMessage();
            }
            case 4: {
                Throwable e = (Throwable) value;
                Intrinsics.checkNotNullParameter(e, "it");
                return e.getCause();
            }
            case 5: {
                Throwable e = (Throwable) value;
                Intrinsics.checkNotNullParameter(e, "it");
                return e.getMessage();
            }
            case 6: {
                Byte b = (Byte) value;
                b.byteValue();
                // Lower-case and zero padded, and a Byte is printed unsigned, so 10 gives "0a" and
                // -1 gives "ff".
                return String.format("%02x", b);
            }
            default:
                // Returns a boxed Boolean rather than a transformed value.
                return value == null;
        }
    }
}
