/*
 * Keeps one process-wide object that, when first built with an Application, binds two remote
 * services. One offers onPrint; the other is the ID service. It also registers a ttyS3 handler
 * with RobotActionProvider. ttyS3 text flows into tt3, which broadcasts move-completion numbers
 * and hands the text to a standing listener and to a one-shot listener. Request methods store the
 * one-shot listener and then send framed text through RobotActionProvider.sendRosCom, so the next
 * ttyS3 text answers them. release unbinds both services and clears the singleton, so a later
 * getInstance(app) builds a new instance.
 */
package com.teldalix.reemanclient;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.reeman.IOnTtyS3Listener;
import android.util.Log;

import com.drademex.nerves.RobotActionProvider;
import com.teldalix.aidl.AIDLRmService;
import com.teldalix.aidl.OnPrintListener;
import com.teldalix.impl.OnROSListener;
import com.teldalix.impl.RscServiceConnectionImpl;
import com.synjones.idcard.DecodeAIDLService;
import com.synjones.idcard.OnIDListener;

public class ConnectServer {

    private final String Tag = "DrademexSdk";
    /**
     * Intent actions for the two services. Each bind also pins the target package, as Android
     * requires explicit intents for binding services.
     */
    private final String action = "com.teldalix.sensor";
    private final String idAction = "com.drademex.idsensor";
    private Application sApp;
    private SensorC sC;
    /**
     * Standing listener set by registerROSListener; it receives every ttyS3 text.
     */
    private OnROSListener rosL;
    /**
     * One-shot listener for the next ttyS3 text. Each request method overwrites it, so a second
     * request sent before a reply leaves the first listener without an answer.
     */
    private OnROSListener rosC;
    /**
     * Set from the binder in the connection callbacks, and null until the matching service first
     * connects.
     */
    private AIDLRmService RmS = null;
    private DecodeAIDLService RmIDS = null;
    /**
     * isC tracks the print connection. isIDC gates registerIDListener and is true only between a
     * successful ID connect and the next disconnect or release.
     */
    private boolean isC = false;
    private boolean isIDC = false;

    private RscServiceConnectionImpl serviceConnection;
    /**
     * Passed as the id in every RscServiceConnectionImpl callback made from the ID connection.
     */
    public static int Connect_Pr_Id = 1;

    private static ConnectServer server;

    /**
     * Returns null until one of the Application overloads has built the instance, and again after
     * release.
     */
    public static ConnectServer getInstance() {
        return server;
    }

    /**
     * The first call wins: later calls return the existing instance and ignore their arguments,
     * including a different connection listener.
     */
    public static ConnectServer getInstance(Application sA) {
        if (server == null)
            server = new ConnectServer(sA, null);
        return server;
    }

    public static ConnectServer getInstance(Application sA, RscServiceConnectionImpl serviceConnection) {
        if (server == null)
            server = new ConnectServer(sA, serviceConnection);
        return server;
    }

    /**
     * Clearing the singleton lets the next getInstance(app) rebind. The ID listener is
     * unregistered before unbinding because registerIDListener needs isIDC still true. A binding
     * stays until it is unbound, even while its service is not connected.
     */
    public void release() {
        Log.e(Tag, "ConnectServer----release");
        ConnectServer.server = null;
        // With both listeners cleared, tt3 still broadcasts move completion but forwards no text.
        rosL = null;
        rosC = null;
        // sC is non-null only after the constructor's bind, so a second release on this object
        // skips the unbind.
        if (sC != null) {
            sApp.unbindService(sC);
            sC = null;
            isC = false;
        }
        if (IDconnection != null) {
            registerIDListener(null);
            sApp.unbindService(IDconnection);
            IDconnection = null;
            isIDC = false;
        }
    }

    /**
     * Runs once per singleton. The field initializers for tt3 and IDconnection run before this
     * body, so both already exist when they are registered and bound below.
     */
    private ConnectServer(Application app, RscServiceConnectionImpl serviceConnection) {

        this.sApp = app;
        if (serviceConnection != null)
            registerConnectionListener(serviceConnection);
        RobotActionProvider.getInstance().setOnTtyS3Listener(tt3);
        sC = new SensorC();
        Intent intent = new Intent(action);
        intent.setPackage("com.drademex.reemanservicecontrol");
        // bindService returns false when the service cannot be found or bound. The result is only
        // logged; the connection itself arrives later through SensorC.
        boolean b = sApp.bindService(
                intent,
                sC,
                Context.BIND_AUTO_CREATE
        );
        Log.e(Tag, "ConnectServer----bindPrintService: " + b);

        Intent intent1 = new Intent(idAction);
        intent1.setPackage("com.drademex.reemanidservice");
        boolean b1 = sApp.bindService(
                intent1,
                IDconnection,
                Context.BIND_AUTO_CREATE
        );
        Log.e(Tag, "ConnectServer----bindIdService: " + b1);
    }

    /**
     * The remote service calls this with ttyS3 text on a binder thread, not the main thread.
     */
    private IOnTtyS3Listener tt3 = new IOnTtyS3Listener.Stub() {
        @Override
        public void onTtyS3(String ttys3) throws RemoteException {
            System.out.println("onTtyS3: " + ttys3);
            if (ttys3 == null || ttys3.length() < 1)
                return;
            // Example: move:done:3 broadcasts DRADEMEX_LAST_MOVTION with extra 3. The number is
            // read from after the marker's length, so text where the marker is not at the start
            // fails to parse. That exception is only printed, and the text still reaches the
            // listeners.
            if (ttys3.contains("move:done:")) {
                try {
                    int done = Integer.valueOf(ttys3.substring("move:done:".length()));
                    Intent i = new Intent("DRADEMEX_LAST_MOVTION");
                    i.putExtra("DRADEMEX_MOVTION_TYPE", done);
                    sApp.sendBroadcast(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Read into a local so that a concurrent release setting rosL to null between the
            // check and the call cannot cause a failure.
            OnROSListener l = rosL;
            if (l != null) {
                l.onResult(ttys3);
            }
            // one-shot listener for a single request/response, cleared before it is called so a
            // request made meanwhile keeps its own listener
            OnROSListener c = rosC;
            if (c != null) {
                rosC = null;
                c.onResult(ttys3);
            }

        }
    };

    private class SensorC implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cleared first so that the flag ends up true only when asInterface returned a stub.
            isC = false;
            RmS = AIDLRmService.Stub.asInterface(service);
            if (RmS == null) {
                Log.e(Tag, "ConnectServer----远端服务control stub获取失败");
            } else {
                isC = true;
                Log.e(Tag, "ConnectServer----远端服务print连接成功");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isC = false;
            Log.e(Tag, "ConnectServer----远端断开print连接");
        }
    }

    private ServiceConnection IDconnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The disconnect is forwarded with Connect_Pr_Id to the connection listener, if one
            // was given at construction.
            isIDC = false;
            Log.e(Tag, "ConnectServer----远端断开print连接");
            if (serviceConnection != null)
                serviceConnection.onServiceDisconnected(Connect_Pr_Id);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isIDC = false;
            RmIDS = DecodeAIDLService.Stub.asInterface(service);
            if (RmIDS == null) {
                Log.e(Tag, "ConnectServer----远端服务id stub获取失败");
            } else {
                Log.e(Tag, "ConnectServer----远端服务id连接成功");
                isIDC = true;
                // The listener hears only about the ID service; SensorC never calls it.
                if (serviceConnection != null)
                    serviceConnection.onServiceConnected(Connect_Pr_Id);
            }
        }
    };

    private void registerConnectionListener(RscServiceConnectionImpl listener) {
        this.serviceConnection = listener;
    }

    public void registerIDListener(OnIDListener listener) {
        // Before the ID service connects, this only logs, so a listener registered too early is
        // not passed on.
        if (isIDC && RmIDS != null) {
            try {
                RmIDS.regIDListener(listener);
                Log.e(Tag, "ConnectServer----registerIDCardListener成功");
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            Log.e(Tag, "ConnectServer----registerIDCardListener的stub失败");
        }
    }

    public void registerROSListener(OnROSListener listener) {
        this.rosL = listener;
    }

    public void onPrint(String str, int bar, OnPrintListener listener) {
        Log.v(Tag, "SDK---print: " + str);
        // Does nothing at all, not even a log, until the print service has connected.
        if (RmS != null) {
            try {
                RmS.onPrint(str, bar, listener);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setROSMode(int model) {
        // Sends model:N, so 2 gives model:2. No reply listener is set.
        RobotActionProvider.getInstance().sendRosCom("model:" + model);
    }

    public void getROSMode(OnROSListener rosListener) {
        // The listener is stored before sending so that a fast reply still finds it. It receives
        // the next ttyS3 text of any kind.
        rosC = rosListener;
        RobotActionProvider.getInstance().sendRosCom("model:0");
    }

    public String getMap() {
        // Always returns null.
        return null;
    }

    public void navPoint(String point) {
        // The text is sent framed but otherwise unchanged.
        RobotActionProvider.getInstance().sendRosCom(point);
    }

    public void listWayPoint(OnROSListener rosListener) {
        rosC = rosListener;
        // Same one-shot pattern as getROSMode, with the text waypoint:1.
        RobotActionProvider.getInstance().sendRosCom("waypoint:1");
    }

    public void getRosIp(OnROSListener rosListener) {
        rosC = rosListener;
        // Same one-shot pattern, with the text ip:request.
        RobotActionProvider.getInstance().sendRosCom("ip:request");
    }
}
