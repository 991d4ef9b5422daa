/*
 * Adapts three kinds of byte sink behind one Sink type, chosen by kind. Kind 0 wraps another
 * SinkAdapter so each write, flush and close runs between AsyncTimeout enter and exit. Kind 1
 * copies Buffer segments into an OutputStream and checks the timeout before each segment. Kind 2
 * gathers bytes into a ByteBuffer sized to the AdbStream's maximum payload and sends them as one
 * ADB message on flush. The constructor fixes kind, and the types held in state and delegate
 * depend on it.
 */
package streams;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;
import protocol.AdbStream;
import protocol.AdbWriter;
import util.CoreUtils;

public final class SinkAdapter implements Sink {
  /**
   * 0 for the timeout wrapper, 1 for an OutputStream, and any other value for an AdbStream; every
   * method switches on it and casts state and delegate to match.
   */
  public final int kind;
  /**
   * An AsyncTimeout for kinds 0 and 1, and for kind 2 a ByteBuffer that holds bytes not yet sent.
   */
  public final Object state;
  public final AutoCloseable delegate;

  private final void noop() {}

  @Override
  public final void close() {
    try {
      switch (kind) {
        case 0: {
          AsyncTimeout timeout = (AsyncTimeout) this.state;
          // enter starts timing, and every path out runs exit; a true result from exit turns the
          // outcome into a timeout exception.
          timeout.enter();
          try {
            try {
              if (false) {
                throw (IOException) null;
              }
              ((SinkAdapter) this.delegate).close();
            } catch (IOException e) {
              // An IOException becomes a timeout exception, with the IOException as its cause,
              // when exit returns true; otherwise it propagates unchanged.
              throw timeout.exit() ? timeout.newTimeoutException(e) : e;
            }
          } catch (Throwable e) {
            // The outer catch makes exit run on every failure path, including the rethrow from the
            // inner catch.
            timeout.exit();
            throw e;
          }
          // A close that succeeded still fails if exit returns true.
          if (timeout.exit()) {
            throw timeout.newTimeoutException(null);
          }
          return;
        }
        case 1:
          ((OutputStream) this.delegate).close();
          return;
        default:
          // Kind 2 close does nothing, so bytes left in the buffer are sent only by an explicit
          // flush.
          return;
      }
    } catch (Throwable thrown) {
      // rethrow never returns; the throw here only satisfies the compiler.
      throw rethrow(thrown);
    }
  }

  @Override
  public final void flush() {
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
              ((SinkAdapter) this.delegate).flush();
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
        case 1:
          ((OutputStream) this.delegate).flush();
          return;
        default: {
          AdbStream stream = (AdbStream) this.delegate;
          AdbWriter writer = stream.writer;
          ByteBuffer buffer = (ByteBuffer) this.state;
          byte[] bytes = buffer.array();
          Intrinsics.checkNotNullExpressionValue(bytes, "buffer.array()");
          // position is the count of buffered bytes. It is sent as the payload length together
          // with the whole backing array.
          int position = buffer.position();
          // 1163154007 is the ADB WRTE command
          writer.writeMessage(1163154007, stream.localId, stream.remoteId, position, bytes);
          // clear resets position to zero, so the next write fills from the start of the buffer.
          buffer.clear();
          return;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public final void write(final Buffer source, long byteCount) {
    try {
      switch (kind) {
        case 0: {
          // Checks byteCount against source.size before any segments are walked.
          CoreUtils.checkOffsetAndCount(source.size, 0L, byteCount);
          while (true) {
            long toWrite = 0L;
            if (byteCount <= 0L) {
              return;
            }
            Segment segment = source.head;
            Intrinsics.checkNotNull(segment);
            while (true) {
              // Collect up to 64 KiB of segments per timed write
              if (toWrite < 65536) {
                // Adds whole segments until at least 64 KiB or byteCount is reached, then caps the
                // total at byteCount. For example, 100000 bytes held in full 8192-byte segments
                // are written as 65536 bytes first and then 34464 on the next pass.
                toWrite += (long) (segment.limit - segment.pos);
                if (toWrite < byteCount) {
                  segment = segment.next;
                  Intrinsics.checkNotNull(segment);
                  continue;
                }
                toWrite = byteCount;
              }
              AsyncTimeout timeout = (AsyncTimeout) this.state;
              timeout.enter();
              try {
                try {
                  if (false) {
                    throw (IOException) null;
                  }
                  ((SinkAdapter) this.delegate).write(source, toWrite);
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
              // The next outer pass restarts the segment walk at source.head.
              byteCount -= toWrite;
              break;
            }
          }
        }
        case 1: {
          CoreUtils.checkOffsetAndCount(source.size, 0L, byteCount);
          // Each pass writes at most the rest of the head segment and checks the timeout first, so
          // a deadline can stop a long write between segments.
          while (byteCount > 0L) {
            ((AsyncTimeout) this.state).throwIfReached();
            Segment head = source.head;
            Intrinsics.checkNotNull(head);
            int bytes = (int) Math.min(byteCount, head.limit - head.pos);
            byte[] data = head.data;
            int pos = head.pos;
            ((OutputStream) this.delegate).write(data, pos, bytes);
            // Advances the segment's read position and source.size by the bytes written before
            // anything else can throw.
            int newPos = head.pos += bytes;
            long written = bytes;
            byteCount -= written;
            source.size -= written;
            // A fully read head segment is unlinked and returned to the pool.
            if (newPos == head.limit) {
              source.head = head.pop();
              SegmentPool.recycle(head);
            }
          }
          return;
        }
        default: {
          long remaining = byteCount;
          do {
            ByteBuffer buffer = (ByteBuffer) this.state;
            // Copies no more than the buffer's free space. With a 4096-byte payload, writing 10000
            // bytes sends two full messages through flush and leaves 1808 bytes buffered.
            int count = Math.min(buffer.remaining(), (int) remaining);
            byte[] bytes = buffer.array();
            Intrinsics.checkNotNullExpressionValue(bytes, "buffer.array()");
            int bytesWritten = source.read(bytes, buffer.position(), count);
            buffer.position(buffer.position() + bytesWritten);
            // A full buffer is sent at once, so the next iteration has room.
            if (buffer.remaining() == 0) {
              flush();
            }
            remaining -= (long) bytesWritten;
            if (remaining == 0L) {
              return;
            }
          } while (remaining > 0L);
          // Reached only if remaining drops below zero.
          throw new IllegalStateException("Check failed.");
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public String toString() {
    switch (kind) {
      case 0:
        return new StringBuilder().append("AsyncTimeout.sink(").append(delegate).append(")").toString();
      case 1:
        return new StringBuilder().append("sink(").append(delegate).append(")").toString();
      default:
        return super.toString();
    }
  }

  public SinkAdapter(OutputStream outputStream, AsyncTimeout timeout) {
    super();
    this.kind = 1;
    this.delegate = outputStream;
    this.state = timeout;
  }

  public SinkAdapter(AsyncTimeout timeout, SinkAdapter sink) {
    super();
    this.kind = 0;
    this.state = timeout;
    this.delegate = sink;
  }

  /**
   * The buffer capacity equals stream.maxPayloadSize, so no flushed message carries more than one
   * payload's worth of bytes.
   */
  public SinkAdapter(AdbStream stream) {
    super();
    this.kind = 2;
    this.delegate = stream;
    this.state = ByteBuffer.allocate(stream.maxPayloadSize);
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
