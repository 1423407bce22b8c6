/*
 * Checks a MediaDecoderSurface's render-request cycle. A request alone neither invalidates the
 * surface nor is cleared by updateImage. A frame that arrives through the surface's Surface marks
 * it invalidated. The next updateImage then clears both flags and reports the timestamp that was
 * requested.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standins.PassThroughDecoder;

@RunWith(RobolectricTestRunner.class)
public class MediaDecoderSurfaceTest {
    @Test
    public void aRenderRequestStaysPendingUntilAFrameArrivesAndIsLatched() throws Exception {
        PassThroughDecoder.register();
        MediaDecoderSurface surface = new MediaDecoderSurface(3, 640, 480);
        surface.requestToRender(1234L);
        // No frame has arrived yet, so this call must leave the request pending.
        surface.updateImage();
        assertTrue(surface.renderRequested());
        assertFalse(surface.isInvalidated());

        PassThroughDecoder.renderOneFrame(surface.surface());
        // Delivers the frame-available callback posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(surface.isInvalidated());

        surface.updateImage();
        assertFalse(surface.isInvalidated());
        assertFalse(surface.renderRequested());
        // The reported timestamp is the one passed to requestToRender, not the codec's own
        // timestamp.
        assertEquals(1234L, surface.timestamp());
    }
}
