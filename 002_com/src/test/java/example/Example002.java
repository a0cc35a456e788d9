/*
 * Uses the 3D-camera SDK the way an app would, in base mode 0. It connects, moves, turns the head,
 * feeds in one 3D reading, prints and releases. It then prints the ttyS3 frames, the int ttyS4
 * frames, the robot's calls and the printer's output. It asserts nothing.
 */
package example;

import android.app.Application;
import android.os.IReemanService;

import com.drademex.nerves.RobotActionProvider;
import com.teldalix.impl.RscServiceConnectionImpl;
import com.teldalix.reemanclient.ConnectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubs.D3Service;
import stubs.DrademexService;
import stubs.StandIns;

/** An app's part with SDK 171209, run under Robolectric with the stand-ins; prints what reached them. */
@RunWith(RobolectricTestRunner.class)
public class Example002 {
    @Test
    public void run() throws Exception {
        DrademexService robot = new DrademexService();
        // In base mode 0, moves go out as ttyS3 text and ConnectServer registers an obstacle
        // listener on d3.
        robot.robotModel = 0;
        D3Service d3 = new D3Service();
        StandIns standIns = new StandIns(IReemanService.class, robot);
        StandIns.bind("com.drademex.d3sensor", "com.drademex.drademex3dservice", d3);
        Application app = RuntimeEnvironment.getApplication();

        // The app's part
        ConnectServer server = ConnectServer.getInstance(app, new RscServiceConnectionImpl() {
            @Override
            public void onServiceConnected(int type) {
                System.out.println("connected: " + type);
            }
        });
        // Lets all three bindings complete before the services are used.
        ShadowLooper.idleMainLooper();
        RobotActionProvider robotActions = RobotActionProvider.getInstance();
        robotActions.moveFront(5, 3);
        robotActions.headControl(1, 30, 4);
        // Passes a reading to the listener registered on d3, as if it came from the sensor.
        d3.push(0, 800, 420);
        server.onPrint("Ticket 12", 2, null);
        server.release();

        for (byte[] frame : robot.ttyS3) {
            StringBuilder hex = new StringBuilder();
            for (byte b : frame)
                hex.append(String.format(" %02X", b));
            System.out.println("ttyS3 frame:" + hex + "  (" + new String(frame, 3, frame.length - 4) + ")");
        }
        // Here the ttyS4 frames are int arrays, so they are printed with Arrays.toString.
        for (int[] frame : robot.ttyS4)
            System.out.println("ttyS4 frame: " + Arrays.toString(frame));
        System.out.println("robot calls: " + robot.calls);
        System.out.println("printed: " + standIns.printer.printed);
    }
}
