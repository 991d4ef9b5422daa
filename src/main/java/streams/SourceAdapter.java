/*
 * Adapts two kinds of byte source behind one Source type. Kind 0 wraps another SourceAdapter so
 * that read and close run between AsyncTimeout enter and exit. Any other kind reads from an
 * InputStream into the sink Buffer's tail segment and checks a Timeout first. For kinds other than
 * 0, state holds the InputStream and delegate holds the Timeout, which is the reverse of the field
 * order used for kind 0.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;

import kotlin.text.StringsKt;

public final class SourceAdapter implements Source {
  public final int kind;
  /**
   * An AsyncTimeout for kind 0, an InputStream otherwise.
   */
  public final Object state;
  /**
   * The wrapped SourceAdapter for kind 0, a Timeout otherwise.
   */
  public final Object delegate;

  @Override
  public final long read(final Buffer sink, final long byteCount) {
    try {
      final Object state = this.state;
      // Starts at 1 and is cleared when an AssertionError does not match the socket-failure
      // pattern below.
      int socketError = 1;
      final Object delegate = this.delegate;
      switch (kind) {
        case 0: {
          AsyncTimeout timeout = (AsyncTimeout) state;
          timeout.enter();
          long bytesRead;
          try {
            try {
              if (false) {
                throw (IOException) null;
              }
              bytesRead = ((SourceAdapter) delegate).read(sink, byteCount);
            } catch (IOException e) {
              throw timeout.exit() ? timeout.newTimeoutException(e) : e;
            }
          } catch (Throwable e) {
            timeout.exit();
            throw e;
          }
          // A successful read still fails if exit returns true, and bytesRead is discarded.
          if (timeout.exit()) {
            throw timeout.newTimeoutException(null);
          }
          return bytesRead;
        }
        default: {
          long result = 0L;
          // A zero byteCount returns 0 without touching the stream.
          if (byteCount != 0L) {
            if (byteCount < 0L) {
              String message = "byteCount < 0: " + byteCount;
              throw new IllegalArgumentException(message.toString());
            }
            try {
              ((Timeout) delegate).throwIfReached();
              // Gets a tail segment with room for at least one byte.
              Segment tail = sink.writableSegment(1);
              // Caps the read at the segment's free space: with tail.limit 8000 and byteCount
              // 1000, at most 192 bytes are read.
              int maxToCopy = (int) Math.min(byteCount, 8192 - tail.limit);
              final int bytesRead = ((InputStream) state).read(tail.data, tail.limit, maxToCopy);
              // End of stream returns -1, and a tail segment holding no bytes is unlinked and
              // recycled so the buffer does not keep an empty segment.
              if (bytesRead == -1) {
                if (tail.pos == tail.limit) {
                  sink.head = tail.pop();
                  SegmentPool.recycle(tail);
                }
                result = -1L;
              } else {
                // Bytes land after tail.limit, so limit and sink.size both grow by the count read.
                tail.limit += bytesRead;
                long size = sink.size;
                result = bytesRead;
                sink.size = size + result;
              }
            } catch (AssertionError e) {
              int initMarker = OkioPlatform.initMarker;
              // Android reports some socket failures as AssertionError; turn those into IOException
              if (e.getCause() != null) {
                String message = e.getMessage();
                // Only an AssertionError that has a cause and a message containing "getsockname
                // failed" becomes an IOException. A null message, a missing cause or any other
                // message rethrows the AssertionError.
                if (message != null ? !StringsKt.contains(message, "getsockname failed", false) : true) {
                  socketError = 0;
                }
              } else {
                socketError = 0;
              }
              if (socketError != 0) {
                throw new IOException(e);
              }
              throw e;
            }
          }
          return result;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public final void close() {
    try {
      switch (kind) {
        case 0: {
          AsyncTimeout timeout = (AsyncTimeout) this.state;
          timeout.enter();
          try {
            try {
              if (false) {
                throw (IOException) null;
              }
              ((SourceAdapter) this.delegate).close();
            } catch (IOException e) {
              throw timeout.exit() ? timeout.newTimeoutException(e) : e;
            }
          } catch (Throwable e) {
            timeout.exit();
            throw e;
          }
          if (timeout.exit()) {
            throw timeout.newTimeoutException(null);
          }
          return;
        }
        default:
          ((InputStream) this.state).close();
          return;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public final String toString() {
    switch (kind) {
      case 0:
        return new StringBuilder().append("AsyncTimeout.source(").append(this.delegate).append(")").toString();
      default:
        return new StringBuilder().append("source(").append(this.state).append(")").toString();
    }
  }

  /**
   * The casts in read and close assume that kind matches the objects passed. Kind 0 needs an
   * AsyncTimeout and a SourceAdapter, and any other kind needs an InputStream and a Timeout.
   */
  public SourceAdapter(int kind, Object state, Object delegate) {
    this.kind = kind;
    this.state = state;
    this.delegate = delegate;
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
