// Stand-in for the device's video renderer, texture side (a Robolectric shadow, test sources only):
// a queued frame fires onFrameAvailable through the listener's handler; updateTexImage() latches
// the oldest queued frame, one per call, and getTimestamp() returns the latched frame's timestamp.
package standins;

import android.graphics.SurfaceTexture;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SurfaceTexture.class)
public class ShadowRenderingSurfaceTexture {
    @RealObject private SurfaceTexture realTexture;
    private final ConcurrentLinkedQueue<Long> queuedFrames = new ConcurrentLinkedQueue<>();
    private volatile long latchedTimestampNs;

    void queueFrame(long timestampNs) {
        queuedFrames.add(timestampNs);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(realTexture)));
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        Long next = queuedFrames.poll();
        if (next != null) {
            latchedTimestampNs = next;
        }
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return latchedTimestampNs;
    }
}
