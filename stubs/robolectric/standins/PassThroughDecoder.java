// Stand-in for the device's video decoder (test sources only): a ShadowMediaCodec decoder that
// hands each input back as its output, and another decoder rendering one frame onto a Surface.
package standins;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.IOException;
import org.robolectric.shadows.ShadowMediaCodec;

public final class PassThroughDecoder {
    public static final String MIME = "video/avc";

    public static void register() {
        // The output is the input bytes unchanged; a real video/avc decoder would decode them into
        // pictures instead.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    /** Decodes one 16-byte frame with the registered decoder and releases it for rendering onto the surface. */
    public static void renderOneFrame(Surface surface) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(MIME);
        codec.configure(MediaFormat.createVideoFormat(MIME, 640, 480), surface, null, 0);
        codec.start();
        int input = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(input).put(new byte[16]);
        codec.queueInputBuffer(input, 0, 16, 1, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output;
        do {
            output = codec.dequeueOutputBuffer(info, 0);
        } while (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
        codec.releaseOutputBuffer(output, true);
        codec.stop();
        codec.release();
    }
}
