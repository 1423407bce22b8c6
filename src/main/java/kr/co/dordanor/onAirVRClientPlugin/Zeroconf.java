/*
 * Bridges Android network service discovery (DNS-SD) to Unity, reporting found, lost, resolved and
 * failed services as UnitySendMessage calls to the game object given in prepare(). Discovered
 * services are kept by name, so later resolveService() calls pass only a name. Resolves run one at
 * a time: a request made while one is in flight is queued, and each resolve callback starts the
 * next one. prepare() must run before startDiscovery() or resolveService(), since both use the
 * NsdManager it fetches. One lock guards the service map, the queue and the resolving flag,
 * because NSD callbacks and Unity calls arrive on different threads.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class Zeroconf {
    private static final String TAG = "Zeroconf";

    private String _gameObject;
    private NsdManager _nsdManager;
    /**
     * Keyed by service name; a second service found under the same name replaces the first.
     */
    private HashMap<String, NsdServiceInfo> _services = new HashMap<String, NsdServiceInfo>();
    private LinkedList<NsdServiceInfo> _pendingResolveRequests = new LinkedList<NsdServiceInfo>();
    private ReentrantLock _resolveLock = new ReentrantLock();
    private NsdManager.DiscoveryListener _discoveryListener;
    private NsdManager.ResolveListener _resolveListener;
    /**
     * True from the start of a resolve until a callback finds the queue empty.
     */
    private boolean _resolving = false;

    // Static members
    private static Zeroconf _instance = null;

    protected Zeroconf() {
        initializeDiscoveryListener();
        initializeResolveListener();
    }

    // Singleton accessor
    public static Zeroconf instance() {
        if (_instance == null) {
            _instance = new Zeroconf();
        }

        return _instance;
    }

    /**
     * Replaces the manager and target object on the shared instance, so calling it again redirects
     * all later messages.
     */
    public void prepare(Context context, String gameObject) {
        _nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        _gameObject = gameObject;
    }

    private void initializeDiscoveryListener() {
        _discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                _resolveLock.lock();
                _services.put(serviceInfo.getServiceName(), serviceInfo);
                // The lock is released before messaging Unity so the send never runs while holding
                // it.
                _resolveLock.unlock();

                UnityPlayer.UnitySendMessage(
                    _gameObject,
                    "OnServiceFound",
                    serviceInfo.getServiceName()
                );
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                _resolveLock.lock();

                // A lost name that was never stored, or was cleared by stopDiscovery(), is only
                // logged and not reported to Unity.
                if (_services.containsKey(serviceInfo.getServiceName())) {
                    _services.remove(serviceInfo.getServiceName());
                    _resolveLock.unlock();

                    UnityPlayer.UnitySendMessage(
                        _gameObject,
                        "OnServiceLost",
                        serviceInfo.getServiceName()
                    );
                } else {
                    _resolveLock.unlock();
                    Log.e(TAG, "Unknown service lost: " + serviceInfo);
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code: " + errorCode);
                try {
                    _nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    // The manager drops the listener before it reports a failure.
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code: " + errorCode);
                try {
                    _nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                    // The manager drops the listener before it reports a failure.
                }
            }
        };
    }

    /**
     * Called from both resolve callbacks to chain the queue. With A resolving and B queued, A's
     * result starts B with _resolving still true; B's result finds the queue empty and sets it
     * false.
     */
    private void resolvePendingRequest() {
        _resolveLock.lock();
        if (_pendingResolveRequests.isEmpty()) {
            _resolving = false;
        } else {
            _nsdManager.resolveService(_pendingResolveRequests.remove(), _resolveListener);
        }
        _resolveLock.unlock();
    }

    private void initializeResolveListener() {
        _resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failed resolve still advances the queue so later requests are not stuck behind
                // it.
                Log.e(TAG, "Resolve failed" + errorCode);

                UnityPlayer.UnitySendMessage(
                    _gameObject,
                    "OnResolveFailed",
                    serviceInfo.getServiceName()
                );

                resolvePendingRequest();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                StringBuilder sb = new StringBuilder();
                // Sent as three newline-separated fields: name with each literal "\032" sequence
                // turned into a space, host address, then port.
                sb.append(serviceInfo.getServiceName().replace("\\032", " "))
                    .append('\n')
                    .append(serviceInfo.getHost().getHostAddress())
                    .append('\n')
                    .append(serviceInfo.getPort());

                UnityPlayer.UnitySendMessage(
                    _gameObject,
                    "OnServiceResolved",
                    sb.toString()
                );

                resolvePendingRequest();
            }
        };
    }

    public void startDiscovery(final String serviceType) {
        _nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, _discoveryListener);
    }

    public void stopDiscovery() {
        try {
            _nsdManager.stopServiceDiscovery(_discoveryListener);
        } catch (IllegalArgumentException e) {
            // A discovery that failed to start or stop has already dropped the listener.
        }

        // Stored services and queued requests are dropped, but a resolve already in flight still
        // calls back and then clears _resolving when it finds the queue empty.
        _resolveLock.lock();
        _services.clear();
        _pendingResolveRequests.clear();
        _resolveLock.unlock();
    }

    public void resolveService(final String serviceName) {
        _resolveLock.lock();

        if (_services.containsKey(serviceName)) {
            // While another resolve is running the stored info is queued; otherwise this call
            // starts the resolve and marks one as running.
            if (_resolving) {
                _pendingResolveRequests.add(_services.get(serviceName));
            } else {
                _resolving = true;
                _nsdManager.resolveService(_services.get(serviceName), _resolveListener);
            }
            _resolveLock.unlock();
        } else {
            // An unknown name is reported back as OnResolveFailed with the requested name, after
            // the lock is released.
            _resolveLock.unlock();

            UnityPlayer.UnitySendMessage(
                _gameObject,
                "OnResolveFailed",
                serviceName
            );
        }
    }
}
