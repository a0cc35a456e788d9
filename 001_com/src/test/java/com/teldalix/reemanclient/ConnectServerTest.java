/*
 * Checks ConnectServer, the single shared instance that binds the robot's control and ID services.
 * It relays ttyS3 lines from the robot to ROS listeners and forwards print and ID-listener calls.
 * Most tests create it through connect(), which lets the main looper run so the bindings complete.
 * Others call getInstance directly to show what happens to calls made before that. Lines are fed
 * in with robot.push, and outgoing requests are read back through rosTexts.
 */
package com.teldalix.reemanclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.RemoteException;

import com.synjones.idcard.OnIDListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.StandIns;

public class ConnectServerTest extends StandInTest {
    private final Connections connections = new Connections();
    private final OnIDListener idListener = new OnIDListener.Stub() {
    };

    private ConnectServer connect() {
        // connections records onServiceConnected and onServiceDisconnected events in the order
        // they arrive.
        ConnectServer server = ConnectServer.getInstance(app, connections);
        // Robolectric delivers service connections on the main looper, so the services count as
        // connected only after it runs.
        ShadowLooper.idleMainLooper();
        return server;
    }

    @Test
    public void bindsTheControlAndIdServices() {
        connect();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        // Two services are bound, but only one connected event, for Connect_Pr_Id, reaches the
        // listener.
        assertEquals(Collections.singletonList("connected " + ConnectServer.Connect_Pr_Id), connections.events);
    }

    @Test
    public void leavesAServiceWithoutAStubUnconnected() {
        // Both services are given null instead of a binder, so there is no service behind either
        // connection.
        StandIns.bind("com.teldalix.sensor", "com.drademex.reemanservicecontrol", null);
        StandIns.bind("com.drademex.idsensor", "com.drademex.reemanidservice", null);
        ConnectServer server = connect();
        server.onPrint("ticket", 2, null);
        server.registerIDListener(idListener);
        // Printing and ID registration are then dropped without an error, and no connected event
        // is sent.
        assertTrue(standIns.printer.printed.isEmpty());
        assertNull(standIns.id.listener);
        assertTrue(connections.events.isEmpty());
    }

    @Test
    public void broadcastsAFinishedMove() throws RemoteException {
        connect();
        // A "move:done:" line ending in a number becomes a broadcast that carries that number as
        // DRADEMEX_MOVTION_TYPE.
        robot.push("move:done:3");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("DRADEMEX_LAST_MOVTION", broadcasts.get(0).getAction());
        assertEquals(3, broadcasts.get(0).getIntExtra("DRADEMEX_MOVTION_TYPE", -1));
    }

    @Test
    public void handsTtyS3LinesToTheRosListeners() throws RemoteException {
        ConnectServer server = connect();
        Heard every = new Heard();
        Heard mode = new Heard();
        Heard points = new Heard();
        Heard ip = new Heard();
        server.registerROSListener(every);
        // getROSMode sends a request and holds mode as a one-shot listener for the next line.
        // listWayPoint and getRosIp below work the same way.
        server.getROSMode(mode);
        robot.push("model:2");
        server.listWayPoint(points);
        robot.push("waypoint:a,b");
        server.getRosIp(ip);
        robot.push("ip:10.0.0.9");
        server.setROSMode(3);
        server.navPoint("point:a");
        // Requests go out as ttyS3 text. getROSMode sends model:0, setROSMode(3) sends model:3,
        // and navPoint sends its text unchanged.
        assertEquals(Arrays.asList("model:0", "waypoint:1", "ip:request", "model:3", "point:a"), rosTexts());
        assertEquals(Collections.singletonList("model:2"), mode.lines);
        assertEquals(Collections.singletonList("waypoint:a,b"), points.lines);
        assertEquals(Collections.singletonList("ip:10.0.0.9"), ip.lines);
        // The registered listener hears every line, while each one-shot listener hears only the
        // reply pushed after its own request.
        assertEquals(Arrays.asList("model:2", "waypoint:a,b", "ip:10.0.0.9"), every.lines);
    }

    @Test
    public void keepsTheOneShotListenerForOneLineOnly() throws RemoteException {
        ConnectServer server = connect();
        Heard every = new Heard();
        Heard once = new Heard();
        server.registerROSListener(every);
        server.getROSMode(once);
        // An empty line reaches no listener and does not use up the one-shot listener.
        robot.push("");
        // A move type that is not a number still reaches the listeners but is not broadcast.
        robot.push("move:done:x");
        robot.push("model:1");
        assertEquals(Collections.singletonList("move:done:x"), once.lines);
        assertEquals(Arrays.asList("move:done:x", "model:1"), every.lines);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void printsOnceTheControlServiceConnects() {
        ConnectServer server = ConnectServer.getInstance(app, connections);
        // This runs before the looper, while the control service is not yet bound, so the print is
        // dropped rather than queued.
        server.onPrint("early", 1, null);
        ShadowLooper.idleMainLooper();
        server.onPrint("ticket 12", 2, null);
        // The printer records the text and the copy count joined by a comma.
        assertEquals(Collections.singletonList("ticket 12,2"), standIns.printer.printed);
    }

    @Test
    public void registersTheIdListenerOnceTheIdServiceConnects() {
        ConnectServer server = ConnectServer.getInstance(app, connections);
        server.registerIDListener(idListener);
        // This first registration happens before binding and is lost.
        assertNull(standIns.id.listener);
        ShadowLooper.idleMainLooper();
        server.registerIDListener(idListener);
        assertSame(idListener, standIns.id.listener);
    }

    @Test
    public void releaseUnbindsAndLetsTheNextInstanceBindAnew() throws RemoteException {
        ConnectServer server = connect();
        Heard every = new Heard();
        server.registerROSListener(every);
        server.registerIDListener(idListener);
        // release unbinds both services and drops the ROS and ID listeners, so the pushed line
        // reaches no one.
        server.release();
        robot.push("model:1");
        assertTrue(every.lines.isEmpty());
        assertNull(standIns.id.listener);
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // getInstance without arguments only returns the current instance and never creates one,
        // so after release it gives null.
        assertNull(ConnectServer.getInstance());

        // The one-argument getInstance builds a new instance, which binds both services again.
        ConnectServer next = ConnectServer.getInstance(app);
        assertNotSame(server, next);
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        next.onPrint("again", 1, null);
        assertEquals(Collections.singletonList("again,1"), standIns.printer.printed);
    }
}
