/*
 * Describes a raster image by its width, height, bits per pixel and row order over a ByteBuffer.
 * It frees native memory only when it made that memory itself, as the flipped copy does.
 */
package scancommon.graphics;

import com.sun.jna.Memory;

import java.nio.ByteBuffer;

/**
 * An image in a direct buffer of exactly height rows, each padded to the same stride.
 */
public class NImage implements Freeable {

    public final int width;
    public final int height;
    /** Bits per pixel: 8 grey, 24 colour, 1 bilevel. */
    public final int bpp;

    private final ByteBuffer buffer;
    private final boolean topDown;
    /** Native memory this image owns, freed by free(); null when the buffer is the caller's. */
    private Memory memory;

    public NImage(int width, int height, int bpp, ByteBuffer buffer, boolean topDown) {
        this.width = width;
        this.height = height;
        this.bpp = bpp;
        this.buffer = buffer;
        this.topDown = topDown;
    }

    public boolean isTopDown() { return topDown; }

    public ByteBuffer getByteBuffer() { return buffer; }

    /**
     * A new image with the rows in reverse order, top-down when this one is bottom-up; it owns
     * its memory, so free it after use.
     */
    public NImage getVerticallyFlippedBuffer() {
        // The stride is derived from the buffer: 10,040 bytes over 10 rows gives 1,004 bytes a
        // row, padding included.
        int stride = buffer.capacity() / height;
        Memory flippedMemory = new Memory((long) stride * height);
        ByteBuffer flipped = flippedMemory.getByteBuffer(0, flippedMemory.size());
        byte[] row = new byte[stride];
        for (int y = 0; y < height; y++) {
            // Absolute get and put leave both buffers' positions unchanged; row 0 of the copy is
            // row height-1 of the source.
            buffer.get((height - 1 - y) * stride, row);
            flipped.put(y * stride, row);
        }
        NImage image = new NImage(width, height, bpp, flipped, !topDown);
        image.memory = flippedMemory;
        return image;
    }

    @Override
    public void free() {
        // An image over a caller's buffer has no memory, so free() leaves that buffer alone.
        if (memory != null) {
            memory.close();
            memory = null;
        }
    }
}
