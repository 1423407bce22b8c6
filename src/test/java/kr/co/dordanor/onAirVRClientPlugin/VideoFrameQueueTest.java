/*
 * Tests VideoFrameQueue, a queue with a frame-count limit and a byte ring. Frames pushed before
 * the first IDR, or after waitNextIDR, are dropped until an IDR arrives; parameter sets are kept.
 * A push past the frame limit fails and empties the queue. A frame that wraps past the ring's end
 * pops back whole, and a frame too large for the caller's buffer stays queued. The push and pop
 * helpers turn raw bytes into direct buffers and back.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;

public class VideoFrameQueueTest {
    private static final int PARAMETER_SET = 1, IDR = 2, OTHER = 3;

    private static boolean push(VideoFrameQueue queue, int type, byte... bytes) {
        ByteBuffer data = ByteBuffer.allocateDirect(bytes.length);
        // Flipping makes position 0 to limit hold exactly the frame, so remaining() equals its
        // length.
        data.put(bytes).flip();
        return queue.push(data, type, type, type, 0, null, null);
    }

    private static byte[] pop(VideoFrameQueue queue, int room) {
        ByteBuffer out = ByteBuffer.allocate(room);
        // Pop returns null when nothing is written; otherwise `out` is flipped to read back what
        // pop put into it.
        if (queue.pop(out) == null) {
            return null;
        }
        byte[] bytes = new byte[out.flip().remaining()];
        out.get(bytes);
        return bytes;
    }

    @Test
    public void framesBeforeAnIdrAreDroppedAtStartAndAfterWaitNextIDR() {
        // The queue holds at most 8 frames and 64 bytes of ring.
        VideoFrameQueue queue = new VideoFrameQueue(8, 64);
        assertTrue(push(queue, OTHER, (byte) 3));
        assertTrue(push(queue, PARAMETER_SET, (byte) 1));
        assertTrue(push(queue, IDR, (byte) 2));
        assertTrue(push(queue, OTHER, (byte) 3));
        // The leading OTHER was accepted but dropped; the parameter set, the IDR and the last
        // OTHER remain.
        assertEquals(3, queue.getSize());

        queue.waitNextIDR();
        assertTrue(push(queue, OTHER, (byte) 4));
        // After waitNextIDR, a non-IDR frame is dropped even though push returns true.
        assertEquals(3, queue.getSize());
        assertTrue(push(queue, IDR, (byte) 5));
        assertEquals(4, queue.getSize());
    }

    @Test
    public void overflowDropsAllAndWaitsForAnIdr() {
        VideoFrameQueue queue = new VideoFrameQueue(2, 64);
        push(queue, IDR, (byte) 1);
        push(queue, OTHER, (byte) 2);
        // A third frame exceeds the limit of 2, so push fails and the queue empties.
        assertFalse(push(queue, OTHER, (byte) 3));
        assertEquals(0, queue.getSize());

        // After the overflow the queue waits for an IDR, so this frame is dropped.
        push(queue, OTHER, (byte) 4);
        assertEquals(0, queue.getSize());
        // 65 bytes exceed the 64-byte ring.
        assertFalse("more bytes than the ring holds", push(queue, IDR, new byte[65]));
        push(queue, IDR, (byte) 5);
        assertArrayEquals(new byte[] {5}, pop(queue, 8));
    }

    @Test
    public void aDirectFrameWrappingTheRingsEndPopsBackWhole() {
        VideoFrameQueue queue = new VideoFrameQueue(3, 10);
        push(queue, IDR, new byte[6]);
        push(queue, OTHER, (byte) 7, (byte) 8);
        pop(queue, 10);
        // In a 10-byte ring, the first pop frees bytes 0 to 5 while bytes 6 and 7 stay used. These
        // 4 bytes fill 8 and 9, then wrap to 0 and 1.
        assertTrue(push(queue, OTHER, (byte) 1, (byte) 2, (byte) 3, (byte) 4));

        assertArrayEquals(new byte[] {7, 8}, pop(queue, 10));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, pop(queue, 10));
    }

    @Test
    public void aFrameTooLargeForTheBufferStaysForTheNextPop() {
        VideoFrameQueue queue = new VideoFrameQueue(2, 64);
        push(queue, IDR, (byte) 1, (byte) 2, (byte) 3);
        // Two bytes of room cannot take the 3-byte frame, so it stays at the head of the queue.
        assertNull(pop(queue, 2));
        assertArrayEquals(new byte[] {1, 2, 3}, pop(queue, 3));
    }
}
