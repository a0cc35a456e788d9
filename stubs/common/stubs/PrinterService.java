/*
 * Logs text and size joined by a comma, never calling the listener.
 */
package stubs;

import com.teldalix.aidl.AIDLRmService;
import com.teldalix.aidl.OnPrintListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the robot's control/printer service (AIDLRmService, action com.teldalix.sensor in
 * com.drademex.reemanservicecontrol), a device: it keeps each printed text with its size.
 */
public class PrinterService extends AIDLRmService.Stub {
    public final List<String> printed = new ArrayList<>();

    @Override
    public void onPrint(String text, int size, OnPrintListener listener) {
        printed.add(text + "," + size);
    }
}
