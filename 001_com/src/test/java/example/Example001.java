/*
 * Uses the SDK the way an app would. It gets ConnectServer, lets the bindings complete, moves,
 * asks for the ROS IP, prints, runs a shell pipe and releases. It then prints the ttyS3 frames,
 * the robot's recorded calls and the printer's output. It asserts nothing, so the output has to be
 * read by eye.
 */
package example;

import android.app.Application;
import android.service.reeman.IReemanService;

import com.drademex.nerves.RobotActionProvider;
import com.teldalix.impl.OnROSListener;
import com.teldalix.impl.RscServiceConnectionImpl;
import com.teldalix.reemanclient.ConnectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.DrademexService;
import stubs.StandIns;

/** An app's part with SDK 180226, run under Robolectric with the stand-ins; prints what reached them. */
@RunWith(RobolectricTestRunner.class)
public class Example001 {
    @Test
    public void run() throws Exception {
        DrademexService robot = new DrademexService();
        StandIns standIns = new StandIns(IReemanService.class, robot);
        Application app = RuntimeEnvironment.getApplication();

        // The app's part
        ConnectServer server = ConnectServer.getInstance(app, new RscServiceConnectionImpl() {
            @Override
            public void onServiceConnected(int type) {
                System.out.println("connected: " + type);
            }
        });
        // Without this step the services are not yet connected, and the print below would be
        // dropped.
        ShadowLooper.idleMainLooper();
        RobotActionProvider robotActions = RobotActionProvider.getInstance();
        server.registerROSListener(new OnROSListener() {
            @Override
            public void onResult(String ttys3) {
                System.out.println("ROS line: " + ttys3);
            }
        });
        robotActions.moveFront(5, 3);
        // The one-shot listener here does nothing, but the reply still reaches the listener
        // registered above.
        server.getRosIp(new OnROSListener());
        // Pushes the IP reply as a line arriving from the robot over ttyS3.
        robot.push("ip:192.168.1.20");
        server.onPrint("Ticket 12", 2, null);
        int pipe = robotActions.execOpen("uname -s", "r");
        StringBuffer output = new StringBuffer();
        // The pipe is read before execClose, which returns the exit status printed on the next
        // line.
        robotActions.execRead(pipe, output);
        System.out.println("shell output: " + output.toString().trim() + ", status " + robotActions.execClose(pipe));
        // Releasing first is harmless because every result has already been recorded on robot and
        // standIns.
        server.release();

        for (byte[] frame : robot.ttyS3) {
            StringBuilder hex = new StringBuilder();
            for (byte b : frame)
                hex.append(String.format(" %02X", b));
            // The payload runs from index 3 up to, but not including, the last byte, as in
            // StandInTest.rosTexts.
            System.out.println("ttyS3 frame:" + hex + "  (" + new String(frame, 3, frame.length - 4) + ")");
        }
        System.out.println("robot calls: " + robot.calls);
        System.out.println("printed: " + standIns.printer.printed);
    }
}
