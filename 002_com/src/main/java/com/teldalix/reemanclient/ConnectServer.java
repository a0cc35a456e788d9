/*
 * Keeps one process-wide client that binds three remote services (print, 3D sensor, ID reader),
 * passes serial-line messages from RobotActionProvider to registered listeners, and sends text
 * commands back through the same provider. The private constructor runs through a getInstance
 * overload that takes an Application. It registers a USB attach/detach receiver, installs the
 * serial listener and starts all three bindings. The connection callbacks then fill the stub
 * fields and the connection flags, which the 3D and ID register methods check before calling out.
 * USB events for two product IDs tear down and rebuild the 3D binding, and release undoes all of
 * it and clears the singleton.
 */
package com.teldalix.reemanclient;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.IOnTtyS3Listener;
import android.os.RemoteException;
import android.util.Log;

import com.drademex.nerves.RobotActionProvider;
import com.teldalix.aidl.AIDLD3Service;
import com.teldalix.aidl.AIDLRmService;
import com.teldalix.aidl.On3DPersonListener;
import com.teldalix.aidl.On3DSensorListener;
import com.teldalix.aidl.OnPrintListener;
import com.teldalix.impl.OnROSListener;
import com.teldalix.impl.RscServiceConnectionImpl;
import com.synjones.idcard.DecodeAIDLService;
import com.synjones.idcard.OnIDListener;

public class ConnectServer {
	private final String Tag = "DrademexSdk";

	/**
	 * Codes passed to the RscServiceConnectionImpl callbacks to say which binding changed; the
	 * print binding reports neither, so Connect_Pr_Id comes only from the ID connection.
	 */
	public static int Connect_D3 = 1;// 3D服务连接成功
	public static int Connect_Pr_Id = 2;// 打印和读身份证功能连接成功

	private final String action = "com.teldalix.sensor";// 绑定打印服务
	private final String d3Action = "com.drademex.d3sensor";// 绑定D3服务
	private final String idAction = "com.drademex.idsensor";// 绑定读取身份证服务

	private Application sApp;// 注册USB广播监听器和解绑服务时需要使用

	private RscServiceConnectionImpl serviceConnection;// 连接远端服务的回调

	private OnROSListener rosL, rosC;// rosL接收所有串口回调，rosC只回调一次

	private On3DSensorListener D3SensorL; // D3信息回调
	private On3DPersonListener D3PersonL; // D3避障回调

	private SensorC sC;// 打印服务的binder
	private D3SensorC dC;// D3的binder
	/**
	 * Null until a getInstance overload with an Application runs, and null again after release.
	 */
	private static ConnectServer server = null;

	private AIDLRmService RmS = null;
	private AIDLD3Service RmD3S = null;
	private DecodeAIDLService RmIDS = null;

	/**
	 * Each flag turns true only after its service stub was obtained, and turns false on
	 * disconnect, unbind or a USB event; the 3D and ID register methods do nothing while theirs is
	 * false.
	 */
	private boolean isC = false;
	private boolean is3DC = false;
	private boolean isIDC = false;

	/**
	 * Returns whatever instance exists, so callers get null before the first creating call or
	 * after release.
	 */
	public static ConnectServer getInstance() {
		return server;
	}

	public static ConnectServer getInstance(Application s) {
		if (server == null)
			server = new ConnectServer(s, null);
		return server;
	}

	/**
	 * The listener is taken only when this call creates the instance; once one exists, both
	 * arguments are ignored and the existing object is returned.
	 */
	public static ConnectServer getInstance(Application s,RscServiceConnectionImpl l) {
		if (server == null)
			server = new ConnectServer(s, l);
		return server;
	}

	public void release() {
		Log.e(Tag, "ConnectServer----release");
		// Clearing the singleton lets a later getInstance(Application) build a new client that
		// registers and binds again.
		server = null;
		rosL = null;
		rosC = null;
		D3PersonL = null;
		D3SensorL = null;
		// A binding stays until it is unbound, even while its service is not connected.
		if (sC != null) {
			sApp.unbindService(sC);
			sC = null;
			isC = false;
		}
		if (dC != null) {
			// These deregistrations happen while the binding still exists, before unbindService;
			// if the service is not connected they return without calling it.
			register3DSensorListener(null);
			register3DPersonListener(null);
			sApp.unbindService(dC);
			dC = null;
			is3DC = false;
		}
		if (IDconnection != null) {
			registerIDListener(null);
			sApp.unbindService(IDconnection);
			IDconnection = null;
			isIDC = false;
		}
		if (hasRegister) {
			sApp.unregisterReceiver(receiver);
			hasRegister = false;
		}
	}

	/**
	 * Guards unregisterReceiver so that a second release does not unregister the receiver again.
	 */
	private boolean hasRegister = false;

	private ConnectServer(Application app,
			RscServiceConnectionImpl listener) {
		sApp = app;
		// The receiver, tt3 and IDconnection are field initializers, so they are already set when
		// this body registers and binds with them.
		IntentFilter ifi = new IntentFilter();
		ifi.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		ifi.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		app.registerReceiver(receiver, ifi);
		hasRegister = true;

		if (listener != null)
			registerConnectionListener(listener);

		RobotActionProvider.getInstance().setOnTtyS3Listener(tt3);

		// The 3D binding goes through bind3DService so the USB receiver can repeat it later.
		bind3DService();

		sC = new SensorC();
		Intent service = new Intent(action);
		service.setPackage("com.drademex.reemanservicecontrol");
		// The boolean result is only logged; nothing retries a failed bind.
		boolean b = app.bindService(service, sC, Context.BIND_AUTO_CREATE);
		Log.e(Tag, "ConnectServer----bindIdPrintService: " + b);

		Intent idSer = new Intent(idAction);
		idSer.setPackage("com.drademex.reemanidservice");
		boolean b2 = app.bindService(idSer, IDconnection,
				Context.BIND_AUTO_CREATE);
		Log.e(Tag, "ConnectServer----bindIdService: " + b2);

	}

	// 绑定D3通信服务
	private void bind3DService() {
		// A fresh D3SensorC for each bind keeps dC pointing at the binding that release or the USB
		// receiver must unbind next.
		dC = new D3SensorC();
		// 绑定D3服务
		Intent d3Intent = new Intent(d3Action);
		d3Intent.setPackage("com.drademex.drademex3dservice");
		boolean b1 = sApp.bindService(d3Intent, dC, Context.BIND_AUTO_CREATE);
		Log.e(Tag, "ConnectServer----bind3DService: " + b1);
	}

	/* USB广播 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(Tag, "usb: " + action);
			final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Broadcasts that carry no device extra are ignored.
			if (device == null)
				return;
			Log.e(Tag, "usb: " + device.getProductId());
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// Only product IDs 1025 and 1026 touch the 3D binding; any other device is just
				// logged.
				switch (device.getProductId()) {
				case 1025:
				case 1026:
					if (sApp == null) {
						Log.v(Tag, "准备恢复时发现application为空");
						return;
					}
					// Unbinding before bind3DService replaces the old binding instead of adding a
					// second one; is3DC stays false until the new connection callback sets it.
					if (dC != null) {
						sApp.unbindService(dC);
						dC = null;
						is3DC = false;
					}
					bind3DService();
					Log.e(Tag, "准备恢复d3服务");
					break;
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				switch (device.getProductId()) {
				case 1025:
				case 1026:
					if (dC != null) {
						sApp.unbindService(dC);
						dC = null;
						is3DC = false;
					}
					Log.v(Tag, "已经关闭原有3D进程");
					// Besides being unbound, the 3D service package is force-stopped through the
					// provider's exec.
					RobotActionProvider.getInstance().exec("am force-stop com.drademex.drademex3dservice");
					break;
				}
			}
		}
	};

	/* lastmessage IOnTtyS3Listener */
	private IOnTtyS3Listener tt3 = new IOnTtyS3Listener.Stub() {
		@Override
		public void onTtyS3(String result) throws RemoteException {
			System.out.println("onTtyS3: " + result);
			if (result == null || result.length() < 1)
				return;
			// Example: "move:done:3" gives substring(10) = "3", so done is 3 and goes out as
			// DRADEMEX_MOVTION_TYPE. A tail that is not an integer throws, is caught, and sends no
			// broadcast, but the listeners below still get the message.
			if (result.contains("move:done:")) {
				try {
					int done = Integer.valueOf(result.substring(10));
					Intent i = new Intent("DRADEMEX_LAST_MOVTION");
					i.putExtra("DRADEMEX_MOVTION_TYPE", done);
					sApp.sendBroadcast(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The field is read once into a local, so a concurrent change between the null check
			// and the call cannot lead to calling through null.
			OnROSListener l = rosL;
			if (l != null)
				l.onResult(result);
			// The one-shot listener gets the very next message, whatever it is. It is cleared
			// before it is called, so a request made meanwhile keeps its own listener.
			OnROSListener c = rosC;
			if (c != null) {
				rosC = null;
				c.onResult(result);
			}

		}
	};

	private class SensorC implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The flag is cleared first so that a failed asInterface leaves the connection marked
			// down.
			isC = false;
			RmS = AIDLRmService.Stub.asInterface(service);
			if (RmS == null) {
				Log.e(Tag, "ConnectServer----远端服务control stub获取失败");
				return;
			}
			isC = true;
			Log.e(Tag, "ConnectServer----远端服务print连接成功");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isC = false;
			Log.e(Tag, "ConnectServer----远端断开print连接");
		}
	}

	private class D3SensorC implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			is3DC = false;
			RmD3S = AIDLD3Service.Stub.asInterface(service);
			if (RmD3S == null) {
				Log.e(Tag, "ConnectServer----远端服务3d stub获取失败");
				return;
			}
			Log.e(Tag, "ConnectServer----远端服务3d连接成功");
			// is3DC must be true before the re-registration, because register3DSensorListener
			// returns early while it is false.
			is3DC = true;
			// D3SensorL holds only a listener accepted during an earlier connection, so after a
			// USB rebind that same listener is handed to the new service.
			if (D3SensorL != null) {
				Log.e(Tag,
						"ConnectServer----绑定3d服务判定sdk内部已经有回调D3SensorL");
				register3DSensorListener(D3SensorL);
			}

			// The obstacle callback is installed only when the provider reports bottom mode 0.
			int mode = RobotActionProvider.getInstance().getBottomMode();
			if (mode == 0) {
				Log.e(Tag, "ConnectServer----避障回调fordisListener");
				register3DPersonListener(fordisListener);
			}
			if (serviceConnection != null)
				serviceConnection.onServiceConnected(Connect_D3);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			is3DC = false;
			Log.e(Tag, "ConnectServer----远端服务3d连接失败");
			if (serviceConnection != null)
				serviceConnection.onServiceDisconnected(Connect_D3);
		}
	}

	private ServiceConnection IDconnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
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
				return;
			}
			Log.e(Tag, "ConnectServer----远端服务id连接成功");
			isIDC = true;
			if (serviceConnection != null)
				serviceConnection.onServiceConnected(Connect_Pr_Id);
		}
	};

	private On3DPersonListener fordisListener = new On3DPersonListener.Stub() {

		@Override
		public void onResult(int[] distances) throws RemoteException {
			if (distances == null) {
				Log.w(Tag, "3D数据未正常返回");
				return;
			}
			for (int i = 0; i < distances.length; i++) {
				if (distances[i] != 0 && distances[i] < 550) {
					/*
					 * 非零且小于550就发送
					 */
					float dz = (float) distances[i] / 1000;
					// Example: a reading of 420 gives dz 0.42 and sends "obt:[0,0,0.42]"; the
					// break stops at the first match, so later readings in the same array are not
					// sent.
					RobotActionProvider.getInstance().sendRosCom(
							"obt:[0,0," + dz + "]");
					break;
				}
			}
		}
	};

	private void registerConnectionListener(RscServiceConnectionImpl listener) {
		serviceConnection = listener;
	}

	/* 注册D3避障监听 */
	private void register3DPersonListener(On3DPersonListener listener) {
		// A listener passed while the service is down is neither stored nor sent, so it is not
		// restored on reconnect either.
		if (!is3DC || RmD3S == null) {
			Log.e(Tag, "ConnectServer----register3DPersonListener的stub失败");
			return;
		}
		try {
			D3PersonL = listener;
			RmD3S.register3DPersonListener(D3PersonL);
			Log.e(Tag, "ConnectServer----register3DPersonListener成功");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/* 注册D3数据回调 */
	public void register3DSensorListener(On3DSensorListener listener) {
		// Same rule as the person listener; passing null while connected clears D3SensorL and
		// deregisters on the remote side.
		if (!is3DC || RmD3S == null) {
			Log.e(Tag, "ConnectServer----register3DSensorListener的stub失败");
			return;
		}
		try {
			D3SensorL = listener;
			RmD3S.register3DSensorListener(D3SensorL);
			Log.e(Tag, "ConnectServer----register3DSensorListener成功");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the 3D listeners, the ID listener is not kept here, so it has to be registered again
	 * after the ID service reconnects.
	 */
	public void registerIDListener(OnIDListener listener) {
		if (!isIDC || RmIDS == null) {
			Log.e(Tag, "ConnectServer----registerIDCardListener的stub失败");
			return;
		}
		try {
			RmIDS.regIDListener(listener);
			Log.e(Tag, "ConnectServer----registerIDCardListener成功");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/***** 以下是小车功能函数 *****/
	public void registerROSListener(OnROSListener listener) {
		// rosL用于自动回调 , 防止丢掉回调
		rosL = listener;
	}

	/* 打印方法 */
	public void onPrint(String text, int fontsize, OnPrintListener listener) {
		Log.v(Tag, "SDK---print: " + text);
		// Does nothing while RmS is null, that is, before the print service first connects; in
		// that case the listener is never called.
		if (RmS != null) {
			try {
				RmS.onPrint(text, fontsize, listener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setROSMode(int num) {
		// Example: num 2 sends "model:2".
		RobotActionProvider.getInstance().sendRosCom("model:" + num);
	}

	public void getROSMode(OnROSListener listener) {// 切换模式后获取当前模式
		// The one-shot listener is set before the command goes out, so a fast reply cannot arrive
		// first; a second request before the reply replaces it, and rosL also receives the same
		// reply.
		rosC = listener;
		RobotActionProvider.getInstance().sendRosCom("model:0");
	}

	public String getMap() {

		return null;
	}

	public void navPoint(String point) {
		// The string is sent as the command unchanged.
		RobotActionProvider.getInstance().sendRosCom(point);
	}

	public void listWayPoint(OnROSListener listener) {// 获取所有路点信息
		// Same one-shot rule as getROSMode: only the next serial message reaches this listener.
		rosC = listener;
		RobotActionProvider.getInstance().sendRosCom("waypoint:1");
	}

	public void getRosIp(OnROSListener listener) {
		rosC = listener;
		// Sends "ip:request"; the next serial message reaches this listener once through rosC.
		RobotActionProvider.getInstance().sendRosCom("ip:request");
	}
}
