/*
 * Checks ConnectServer while it binds three services: the 3D service, the control service and the
 * ID service. Besides relaying ttyS3 lines, printing and registering the ID listener, it reacts to
 * USB attach and detach broadcasts. In base mode 0 it also turns 3D readings into obstacle ROS
 * text. Tests feed it ttyS3 lines with robot.push, sensor readings with d3.push and broadcasts
 * with usb. Each step lets the main looper run so that bindings and receivers take effect.
 */
package com.teldalix.reemanclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;

import com.synjones.idcard.OnIDListener;
import com.teldalix.aidl.On3DSensorListener;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

public class ConnectServerTest extends StandInTest {
    private final Connections connections = new Connections();
    private final On3DSensorListener sensorListener = new On3DSensorListener.Stub() {
    };

    private ConnectServer connect() {
        ConnectServer server = ConnectServer.getInstance(app, connections);
        // Robolectric completes service bindings and delivers broadcasts on the main looper, so
        // the looper is idled after each step.
        ShadowLooper.idleMainLooper();
        return server;
    }

    /**
     * Sends a USB broadcast that carries a device with productId, or no device at all when
     * productId is null.
     */
    private void usb(String action, Integer productId) {
        Intent intent = new Intent(action);
        if (productId != null) {
            // Robolectric creates the UsbDevice, and its product id is set through the mProductId
            // field by reflection.
            UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
            ReflectionHelpers.setField(device, "mProductId", productId);
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(intent);
        // Lets the registered receiver handle the broadcast before the test checks anything.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindsThe3dControlAndIdServicesAndTellsTheListener() {
        connect();
        // Index 0 is the first connection bound, which belongs to the 3D service, as the events
        // below show.
        ServiceConnection d3Connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Calling the callback directly reports the service as gone without unbinding it, so three
        // connections stay bound.
        d3Connection.onServiceDisconnected(null);
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
        // The listener hears each connect and disconnect together with the service's type.
        assertEquals(Arrays.asList("connected " + ConnectServer.Connect_D3, "connected " + ConnectServer.Connect_Pr_Id,
                "disconnected " + ConnectServer.Connect_D3), connections.events);
    }

    @Test
    public void sendsTheFirstNearObstacleAsRosTextInBaseModeZero() throws RemoteException {
        robot.robotModel = 0;
        connect();
        // This reading produces no ROS text.
        d3.push(0, 600, 550);
        // Only the 420 from this reading appears, written as 0.42; the 300 after it adds nothing.
        d3.push(0, 700, 420, 300);
        assertEquals(Collections.singletonList("obt:[0,0,0.42]"), rosTexts());
    }

    @Test
    public void registersNoObstacleListenerInOtherBaseModes() {
        connect();
        // Outside base mode 0, no person listener is set on the 3D service.
        assertNull(d3.personListener);
    }

    @Test
    public void keepsThe3dSensorListenerAcrossAReconnect() {
        ConnectServer server = connect();
        server.register3DSensorListener(sensorListener);
        assertSame(sensorListener, d3.sensorListener);
        // Cleared by hand so the test can show that the reconnect sets it again.
        d3.sensorListener = null;
        // Attaching product 1025 rebinds the 3D service, and the kept listener is registered
        // again.
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, 1025);
        assertSame(sensorListener, d3.sensorListener);
    }

    @Test
    public void rebindsThe3dServiceWhenItsCameraIsAttached() {
        connect();
        ServiceConnection d3Connection = shadowOf(app).getBoundServiceConnections().get(0);
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, 1025);
        // Exactly the old 3D connection is unbound before a new one is made, so three stay bound.
        assertEquals(Collections.singletonList(d3Connection), shadowOf(app).getUnboundServiceConnections());
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("connected " + ConnectServer.Connect_D3, connections.events.get(connections.events.size() - 1));
    }

    @Test
    public void unbindsAndStopsThe3dServiceWhenItsCameraIsDetached() {
        connect();
        // Detaching product 1026 unbinds the 3D service and force-stops its package through the
        // robot's execCommand.
        usb(UsbManager.ACTION_USB_DEVICE_DETACHED, 1026);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(robot.calls.contains("execCommand[am force-stop com.drademex.drademex3dservice]"));
    }

    @Test
    public void ignoresOtherUsbDevices() {
        connect();
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, 1234);
        usb(UsbManager.ACTION_USB_DEVICE_DETACHED, 1234);
        // A broadcast without a device is ignored as well.
        usb(UsbManager.ACTION_USB_DEVICE_DETACHED, null);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
        // Unknown products cause no unbind and no execCommand call.
        assertTrue(robot.calls.stream().noneMatch(call -> call.startsWith("execCommand")));
    }

    @Test
    public void handsTtyS3LinesOnAndReachesThePrinterAndTheIdService() throws RemoteException {
        ConnectServer server = connect();
        Heard every = new Heard();
        Heard once = new Heard();
        OnIDListener idListener = new OnIDListener.Stub() {
        };
        server.registerROSListener(every);
        server.getROSMode(once);
        // This move line broadcasts type 2. Being the first line after getROSMode, it is the one
        // that once receives.
        robot.push("move:done:2");
        robot.push("model:1");
        server.listWayPoint(new Heard());
        server.getRosIp(new Heard());
        server.setROSMode(3);
        server.navPoint("point:a");
        server.onPrint("ticket 12", 2, null);
        server.registerIDListener(idListener);
        assertEquals(2, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("DRADEMEX_MOVTION_TYPE", -1));
        assertEquals(Collections.singletonList("move:done:2"), once.lines);
        assertEquals(Arrays.asList("move:done:2", "model:1"), every.lines);
        // Requests go out as ttyS3 text in the order they were made.
        assertEquals(Arrays.asList("model:0", "waypoint:1", "ip:request", "model:3", "point:a"), rosTexts());
        assertEquals(Collections.singletonList("ticket 12,2"), standIns.printer.printed);
        assertSame(idListener, standIns.id.listener);
    }

    @Test
    public void releaseUnbindsUnregistersAndLetsTheNextInstanceBindAnew() {
        ConnectServer server = connect();
        server.register3DSensorListener(sensorListener);
        // release also unregisters the 3D sensor listener and the USB receiver.
        server.release();
        assertNull(d3.sensorListener);
        assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // getInstance without arguments returns null once the instance has been released.
        assertNull(ConnectServer.getInstance());

        // A new instance is made, and it binds all three services again.
        assertNotSame(server, ConnectServer.getInstance(app));
        ShadowLooper.idleMainLooper();
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());
    }
}
