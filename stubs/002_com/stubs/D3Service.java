/*
 * push hands its distances only to the person listener, so register3DPersonListener must run
 * first.
 */
package stubs;

import android.os.RemoteException;

import com.teldalix.aidl.AIDLD3Service;
import com.teldalix.aidl.On3DPersonListener;
import com.teldalix.aidl.On3DSensorListener;

/**
 * Stand-in for the robot's 3D camera service (AIDLD3Service, action com.drademex.d3sensor in
 * com.drademex.drademex3dservice), a device: it keeps both listeners and hands a distance array
 * that the caller pushes to the obstacle listener, as the camera would.
 */
public class D3Service extends AIDLD3Service.Stub {
    public On3DPersonListener personListener;
    public On3DSensorListener sensorListener;

    public void push(int... distances) throws RemoteException {
        personListener.onResult(distances);
    }

    @Override
    public void register3DPersonListener(On3DPersonListener listener) {
        personListener = listener;
    }

    @Override
    public void register3DSensorListener(On3DSensorListener listener) {
        sensorListener = listener;
    }
}
