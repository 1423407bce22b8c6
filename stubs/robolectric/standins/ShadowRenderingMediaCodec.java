// Stand-in for the device's video renderer, codec side (a Robolectric shadow, test sources only):
// an output buffer that a MediaCodec releases for rendering onto a Surface made from a
// SurfaceTexture is queued to that SurfaceTexture as a frame with its timestamp; it also records
// whether the codec was released.
package standins;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.IHwBinder;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowRenderingMediaCodec extends ShadowMediaCodec {
    private Surface surface;
    private boolean released;

    public boolean isReleased() {
        return released;
    }

    @Implementation
    protected void native_release() {
        // Only records the call; the real release frees the native codec.
        released = true;
    }

    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            IHwBinder descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, (Object) descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        long timestampNs = infos[index].presentationTimeUs * 1000;
        super.releaseOutputBuffer(index, render);
        if (render) {
            render(timestampNs);
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        render(renderTimestampNs);
    }

    private void render(long timestampNs) {
        SurfaceTexture texture = surface == null ? null : ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        if (texture != null) {
            ((ShadowRenderingSurfaceTexture) Shadow.extract(texture)).queueFrame(timestampNs);
        }
    }
}
