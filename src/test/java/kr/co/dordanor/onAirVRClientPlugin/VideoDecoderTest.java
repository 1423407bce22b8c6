/*
 * Tests VideoDecoder end to end against ShadowMediaCodec decoders. The first test feeds five
 * frames, each with its own pose, and checks that they come out in order, that each keeps its
 * pose, that its stage times never decrease, and that stop releases the codec and the Surface and
 * resets the texture id. The second test swaps in a decoder that records its input and checks that
 * frames taken from arbitrary, unordered blob offsets reach the codec byte for byte. Each decode
 * is followed by tick, which idles the main looper before reading the next frame.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import standins.PassThroughDecoder;
import standins.ShadowRenderingMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    /**
     * Idles first so that frame-available callbacks posted to the main looper have run before
     * updateNextFrame is asked for a frame.
     */
    private static RenderingFrameInfo tick(VideoDecoder decoder) {
        shadowOf(Looper.getMainLooper()).idle();
        return decoder.updateNextFrame();
    }

    @Test
    public void framesFedWithPoseComeOutInOrderWithTheirOwnPoseAndTimes() {
        PassThroughDecoder.register();
        VideoDecoder decoder = new VideoDecoder();
        assertEquals(0, decoder.decodingTextureID());
        decoder.configure(5, PassThroughDecoder.MIME, 640, 480, 60f);
        decoder.start();
        assertEquals(5, decoder.decodingTextureID());

        int[] types = {1, 2, 3, 3, 3};
        MediaBlob blob = new MediaBlob(10 * types.length);
        List<RenderingFrameInfo> shown = new ArrayList<>();
        // Runs one more tick than there are frames, with no decode, so the last frame still gets a
        // chance to come out.
        for (int i = 0; i <= types.length; i++) {
            if (i < types.length) {
                decoder.decode(blob, 10 * i, 10, 100 + i, types[i], 0f, i, 0f, 1f, -i, 1f, 1f, -1f, i == 0);
            }
            RenderingFrameInfo frame = tick(decoder);
            // Compares by identity because updateNextFrame can return the same frame object on
            // consecutive ticks; each frame is recorded once.
            if (frame != null && (shown.isEmpty() || shown.get(shown.size() - 1) != frame)) {
                shown.add(frame);
            }
        }
        // Both objects are read before stop so that their release can be checked afterward.
        MediaCodec codec = ReflectionHelpers.getField(decoder, "_decoder");
        Surface surface = ReflectionHelpers.getField(decoder, "_decodingSurface");
        decoder.stop();
        assertEquals(0, decoder.decodingTextureID());
        // ShadowRenderingMediaCodec sets this flag when native_release runs.
        assertTrue("codec released", ((ShadowRenderingMediaCodec) Shadow.extract(codec)).isReleased());
        assertFalse("surface released", surface.isValid());

        long[] timestamps = shown.stream().mapToLong(RenderingFrameInfo::frameTimestamp).toArray();
        assertArrayEquals(new long[] {100, 101, 102, 103, 104}, timestamps);
        for (RenderingFrameInfo frame : shown) {
            int i = (int) (frame.frameTimestamp() - 100);
            // Frame i was decoded with orientation y = i and projection left = -i, so frame 103
            // must carry 3 and -3.
            assertEquals(i, frame.orientationy(), 0f);
            assertEquals(-i, frame.projectionLeft(), 0f);
            // The stage times must be positive and must not decrease from enqueue through dequeue,
            // decode, render and update.
            assertTrue(0 < frame.enqueueTime() && frame.enqueueTime() <= frame.dequeueTime()
                    && frame.dequeueTime() <= frame.decodeTime() && frame.decodeTime() <= frame.renderTime()
                    && frame.renderTime() <= frame.updateTime());
        }
    }

    @Test
    public void decodeFromOffsetsInAnyOrderHandsTheCodecExactlyThoseBytes() {
        List<byte[]> received = new ArrayList<>();
        // Re-registering the MIME replaces PassThroughDecoder's decoder with one that copies each
        // input to `received` before passing it on.
        ShadowMediaCodec.addDecoder(PassThroughDecoder.MIME, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            received.add(bytes);
            out.put(bytes);
        }));
        VideoDecoder decoder = new VideoDecoder();
        decoder.configure(5, PassThroughDecoder.MIME, 640, 480, 0f);
        decoder.start();
        MediaBlob blob = new MediaBlob(300);
        for (int i = 0; i < 300; i++) {
            blob.buffer().put(i, (byte) i);
        }

        // Each row is {offset, length, type}. The rows start with an IDR (type 2) and take offsets
        // out of order: 200, then 0, then 100.
        int[][] frames = {{200, 50, 2}, {0, 30, 3}, {100, 80, 3}};
        for (int[] frame : frames) {
            // The timestamp is 1 + offset, which gives each frame a distinct value.
            assertTrue(decoder.decode(blob, frame[0], frame[1], 1 + frame[0], frame[2], false));
            tick(decoder);
        }
        decoder.stop();

        assertEquals(frames.length, received.size());
        for (int i = 0; i < frames.length; i++) {
            byte[] expected = new byte[frames[i][1]];
            for (int j = 0; j < expected.length; j++) {
                // The blob holds byte i at index i, so the frame at offset 200 must hold 200 to
                // 249, cast to byte.
                expected[j] = (byte) (frames[i][0] + j);
            }
            assertArrayEquals(expected, received.get(i));
        }
    }
}
