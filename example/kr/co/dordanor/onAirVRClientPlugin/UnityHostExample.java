/*
 * Drives the plug-in's video and discovery code as a Unity host would, under Robolectric, and
 * prints what comes back. A VideoDecoder is fed six frames cut from one MediaBlob. A
 * MediaDecoderSurface is rendered onto by a separate codec. Zeroconf then finds and resolves
 * services on a LanNetwork that plays the LAN's side. After each step that can produce a frame,
 * the main looper is idled so that callbacks posted there have run before anything is read back.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standins.LanNetwork;
import standins.PassThroughDecoder;

/**
 * Plays Unity's part, as its C# and native side would, and prints what comes back. Run by name:
 * mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Comes first because VideoDecoder.configure and PassThroughDecoder.renderOneFrame both
        // create a decoder of PassThroughDecoder.MIME through ShadowMediaCodec.
        PassThroughDecoder.register();
        playVideo();
        renderOntoDecoderSurface();
        findServers();
    }

    private void playVideo() {
        VideoDecoder decoder = new VideoDecoder();
        System.out.println("decodingTextureID before configure: " + decoder.decodingTextureID());
        // VideoDecoderTest checks that the first argument is what decodingTextureID reports once
        // the decoder has started.
        decoder.configure(7, PassThroughDecoder.MIME, 1920, 1080, 60f);
        decoder.start();
        System.out.println("decodingTextureID while decoding: " + decoder.decodingTextureID());

        // the frames arrive in one blob, 100 bytes each: a parameter set, an IDR, then others
        int[] types = {1, 2, 3, 3, 3, 3};
        MediaBlob blob = new MediaBlob(100 * types.length);
        for (int i = 0; i < 100 * types.length; i++) {
            // Each byte holds its frame's index, i / 100. Bytes 0 to 99 are 0 and bytes 300 to 399
            // are 3, so each frame's bytes show which frame they came from.
            blob.buffer().put(i, (byte) (i / 100));
        }
        for (int tick = 0; tick < types.length; tick++) {
            long framets = 1000 + tick;
            // The arguments after the type are the orientation (x, y = 0.1 * tick, z, w) and then
            // the projection (left, top, right, bottom), in the order the print reads them back.
            // The last flag is set only for type 1, the parameter set.
            decoder.decode(blob, tick * 100, 100, framets, types[tick], 0f, 0.1f * tick, 0f, 1f,
                    -1f, 1f, 1f, -1f, types[tick] == 1);
            // Runs the callbacks queued on the main looper, such as the frame-available notice
            // from the texture, so updateNextFrame can see a frame decoded during this tick.
            shadowOf(Looper.getMainLooper()).idle();
            // May be null, which is printed as "nothing", or the same frame as on an earlier tick.
            RenderingFrameInfo frame = decoder.updateNextFrame();
            System.out.println("tick " + tick + ": decode(framets " + framets + ", type " + types[tick] + ") -> shown "
                    + (frame == null ? "nothing" : "framets " + frame.frameTimestamp()
                    + " orientation (" + frame.orientationx() + ", " + frame.orientationy() + ", " + frame.orientationz() + ", " + frame.orientationw() + ")"
                    + " projection (" + frame.projectionLeft() + ", " + frame.projectionTop() + ", " + frame.projectionRight() + ", " + frame.projectionBottom() + ")"
                    + " enqueue " + frame.enqueueTime() + " dequeue " + frame.dequeueTime() + " decode " + frame.decodeTime()
                    + " render " + frame.renderTime() + " update " + frame.updateTime()));
        }
        decoder.stop();
        // VideoDecoderTest expects 0 here once stop has run.
        System.out.println("decodingTextureID after stop: " + decoder.decodingTextureID());
    }

    private void renderOntoDecoderSurface() throws Exception {
        MediaDecoderSurface surface = new MediaDecoderSurface(8, 1920, 1080);
        // MediaDecoderSurfaceTest shows that timestamp() reports this requested value once a frame
        // is latched.
        surface.requestToRender(42_000L);
        print("surface after requestToRender(42000)", surface);

        // A second codec renders one 16-byte frame onto this surface's Surface; idling then
        // delivers its frame-available callback.
        PassThroughDecoder.renderOneFrame(surface.surface());
        shadowOf(Looper.getMainLooper()).idle();
        print("surface after another decoder rendered a frame", surface);

        surface.updateImage();
        print("surface after updateImage()", surface);
    }

    private static void print(String when, MediaDecoderSurface surface) {
        System.out.println(when + ": isInvalidated " + surface.isInvalidated() + ", renderRequested "
                + surface.renderRequested() + ", timestamp " + surface.timestamp());
    }

    private void findServers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanNetwork network = new LanNetwork(context, "_onairvr._tcp.");
        // The second argument is the game object that receives Zeroconf's UnitySendMessage calls.
        Zeroconf.instance().prepare(context, "ServerList");
        Zeroconf.instance().startDiscovery("_onairvr._tcp.");

        // The escaped name is reported with a space, as "Living Room", when it resolves (see
        // ZeroconfTest).
        network.announce("Living\\032Room");
        network.announce("Office");
        Zeroconf.instance().resolveService("Living\\032Room");
        Zeroconf.instance().resolveService("Office");
        // Kitchen was never announced, so its resolve fails at once instead of waiting.
        Zeroconf.instance().resolveService("Kitchen");
        // Resolves are answered in the order they were requested, because Zeroconf starts the next
        // resolve only after the current one ends.
        network.resolve("Living\\032Room", "127.0.0.1", 9090);
        network.resolve("Office", "127.0.0.1", 9091);

        // Office was announced, so its loss is reported to Unity.
        network.lose("Office");
        Zeroconf.instance().stopDiscovery();
    }
}
