/*
 * Keeps only the last listener registered.
 */
package stubs;

import com.synjones.idcard.DecodeAIDLService;
import com.synjones.idcard.OnIDListener;

/**
 * Stand-in for the robot's ID card reader service (DecodeAIDLService, action com.drademex.idsensor
 * in com.drademex.reemanidservice), a device: it keeps the registered listener.
 */
public class IdService extends DecodeAIDLService.Stub {
    public OnIDListener listener;

    @Override
    public void regIDListener(OnIDListener listener) {
        this.listener = listener;
    }
}
