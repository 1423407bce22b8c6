/*
 * Tests Zeroconf's reports to Unity by capturing the standard output that the UnityPlayer stub
 * prints for each UnitySendMessage. Before each test, the singleton is reset, prepared for the
 * game object "Servers" and started on one service type, and a LanNetwork plays the LAN's side.
 * The tests cover found and lost services, resolves served one at a time in request order, failed
 * resolves, immediate failure for unknown names or after stopDiscovery, and restarting after
 * discovery fails to start or stop.
 */
package kr.co.dordanor.onAirVRClientPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import standins.LanNetwork;

@RunWith(RobolectricTestRunner.class)
public class ZeroconfTest {
    private static final String TYPE = "_onairvr._tcp.";
    /**
     * Collects the UnitySendMessage lines that the UnityPlayer stub prints.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private LanNetwork network;

    @Before
    public void startDiscovery() {
        // one Zeroconf a test, though the singleton outlives it in Robolectric's class loader
        ReflectionHelpers.setStaticField(Zeroconf.class, "_instance", null);
        Context context = RuntimeEnvironment.getApplication();
        network = new LanNetwork(context, TYPE);
        Zeroconf.instance().prepare(context, "Servers");
        Zeroconf.instance().startDiscovery(TYPE);
        // Output is redirected only after discovery has started, so the captured text begins with
        // what each test triggers.
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restoreStdout() {
        // Puts the real standard output back.
        System.setOut(stdout);
    }

    /** What Unity has received since the last call. */
    private String messages() {
        String text = unity.toString();
        // Resetting makes each call return only the messages sent since the previous call.
        unity.reset();
        return text;
    }

    private static String message(String method, String text) {
        // Matches the line the UnityPlayer stub prints for a message.
        return "UnitySendMessage(Servers, " + method + ", " + text + ")\n";
    }

    @Test
    public void foundAndKnownLostServicesAreReported() {
        network.announce("Lab");
        assertEquals(message("OnServiceFound", "Lab"), messages());
        network.lose("Attic");
        // A service that was never found produces no message when it is lost.
        assertEquals("", messages());
        network.lose("Lab");
        assertEquals(message("OnServiceLost", "Lab"), messages());
    }

    @Test
    public void resolvesAreServedOneAtATimeInRequestOrder() throws Exception {
        network.announce("Living\\032Room");
        network.announce("Lab");
        // Discards the two OnServiceFound messages.
        messages();
        Zeroconf.instance().resolveService("Living\\032Room");
        Zeroconf.instance().resolveService("Lab");
        // Zeroconf has not yet handed Lab's resolve to NSD, so no listener waits for it and
        // network.resolve returns false.
        assertFalse("Lab waits for the first resolve", network.resolve("Lab", "127.0.0.1", 2));

        assertTrue(network.resolve("Living\\032Room", "127.0.0.1", 9090));
        // The resolved name, host and port are sent as one message, joined by newlines, with the
        // escaped name shown as "Living Room".
        assertEquals(message("OnServiceResolved", "Living Room\n127.0.0.1\n9090"), messages());
        assertTrue(network.resolve("Lab", "127.0.0.1", 9091));
        assertEquals(message("OnServiceResolved", "Lab\n127.0.0.1\n9091"), messages());
    }

    @Test
    public void aFailedResolveIsReportedAndTheNextOneServed() throws Exception {
        network.announce("Lab");
        network.announce("Den");
        messages();
        Zeroconf.instance().resolveService("Lab");
        Zeroconf.instance().resolveService("Den");
        assertTrue(network.fail("Lab"));
        assertEquals(message("OnResolveFailed", "Lab"), messages());
        // Once Lab's resolve has failed, Den's resolve is the one waiting.
        assertTrue(network.resolve("Den", "127.0.0.1", 9091));
        assertEquals(message("OnServiceResolved", "Den\n127.0.0.1\n9091"), messages());
    }

    @Test
    public void unknownNamesAndNamesAfterStopDiscoveryFailAtOnce() {
        network.announce("Lab");
        messages();
        Zeroconf.instance().resolveService("Attic");
        // Attic was never found, so its resolve fails without reaching NSD.
        assertEquals(message("OnResolveFailed", "Attic"), messages());

        Zeroconf.instance().stopDiscovery();
        // Once discovery has stopped, a name that was found earlier also fails at once.
        Zeroconf.instance().resolveService("Lab");
        assertEquals(message("OnResolveFailed", "Lab"), messages());
    }

    @Test
    public void aDiscoveryThatFailsToStartOrStopCanBeStoppedAndStartedAgain() {
        network.announce("Lab");
        // The start failure drops the listener; stopDiscovery must still go through afterward, and
        // the name found earlier no longer resolves.
        network.failDiscovery(false);
        Zeroconf.instance().stopDiscovery();
        messages();
        Zeroconf.instance().resolveService("Lab");
        assertEquals(message("OnResolveFailed", "Lab"), messages());

        Zeroconf.instance().startDiscovery(TYPE);
        network.failDiscovery(true);
        // The first restart's listener is dropped by the stop failure, so only this second start's
        // listener receives the announcement, and Unity gets exactly one OnServiceFound.
        Zeroconf.instance().startDiscovery(TYPE);
        network.announce("Lab");
        assertEquals(message("OnServiceFound", "Lab"), messages());
    }
}
