// Stand-in for the LAN's side of service discovery (test sources only): announces and loses
// services to the discovery listeners that ShadowNsdManager recorded, fails a discovery, and
// answers a recorded resolve, dropping the listener first as a device does.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LanNetwork {
    private final ShadowNsdManager nsd;
    private final String type;

    public LanNetwork(Context context, String type) {
        this.nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        this.type = type;
    }

    public void announce(String name) {
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type)) {
            listener.onServiceFound(service(name));
        }
    }

    public void lose(String name) {
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type)) {
            listener.onServiceLost(service(name));
        }
    }

    /** Drops the discovery listeners, then tells them that starting (or stopping) discovery failed. */
    public void failDiscovery(boolean stopping) {
        Map<NsdManager.DiscoveryListener, String> types =
                ReflectionHelpers.getStaticField(ShadowNsdManager.class, "discoveryListeners");
        Map<String, List<NsdManager.DiscoveryListener>> listeners =
                ReflectionHelpers.getStaticField(ShadowNsdManager.class, "discoveryServiceTypes");
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type)) {
            types.remove(listener);
            listeners.get(type).remove(listener);
            if (stopping) {
                listener.onStopDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        }
    }

    /** Answers the waiting resolve of that service with the host and port; false if none waits. */
    public boolean resolve(String name, String host, int port) throws UnknownHostException {
        NsdManager.ResolveListener listener = takeResolveListener(name);
        if (listener == null) {
            return false;
        }
        NsdServiceInfo resolved = service(name);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        listener.onServiceResolved(resolved);
        return true;
    }

    /** Fails the waiting resolve of that service; false if none waits. */
    public boolean fail(String name) {
        NsdManager.ResolveListener listener = takeResolveListener(name);
        if (listener == null) {
            return false;
        }
        listener.onResolveFailed(service(name), NsdManager.FAILURE_INTERNAL_ERROR);
        return true;
    }

    private NsdManager.ResolveListener takeResolveListener(String name) {
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(service(name));
        if (listeners == null || listeners.isEmpty()) {
            return null;
        }
        ReflectionHelpers.callInstanceMethod(nsd, "removeResolveListener",
                ClassParameter.from(NsdManager.ResolveListener.class, listeners.get(0)));
        return listeners.get(0);
    }

    private NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
