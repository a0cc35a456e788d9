/*
 * Each test instance gets new DrademexService and D3Service objects, so their recordings start
 * empty. Before each test, StandIns ties the robot to IReemanService and d3 to the 3D service's
 * names, and then the Robolectric application is fetched. rosTexts and ttyS4 turn recorded frames
 * into text, while Heard and Connections record callbacks in the order they arrive.
 */
package com.teldalix.reemanclient;

import android.app.Application;
import android.os.IReemanService;

import com.teldalix.impl.OnROSListener;
import com.teldalix.impl.RscServiceConnectionImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.D3Service;
import stubs.DrademexService;
import stubs.StandIns;

/** Installs the stand-ins, the 3D camera service among them, before each test and reads what reached them. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected final DrademexService robot = new DrademexService();
    protected final D3Service d3 = new D3Service();
    protected StandIns standIns;
    protected Application app;

    @Before
    public void installStandIns() {
        standIns = new StandIns(IReemanService.class, robot);
        // Ties d3 to the names ConnectServer binds for the 3D service.
        StandIns.bind("com.drademex.d3sensor", "com.drademex.drademex3dservice", d3);
        app = RuntimeEnvironment.getApplication();
    }

    /** The payload text of each ttyS3 frame: 170 84 len payload check. */
    protected List<String> rosTexts() {
        List<String> texts = new ArrayList<>();
        for (byte[] frame : robot.ttyS3)
            texts.add(new String(frame, 3, frame.length - 4));
        return texts;
    }

    protected List<String> ttyS4() {
        List<String> frames = new ArrayList<>();
        for (int[] frame : robot.ttyS4)
            frames.add(Arrays.toString(frame));
        return frames;
    }

    protected static class Heard extends OnROSListener {
        public final List<String> lines = new ArrayList<>();

        @Override
        public void onResult(String ttys3) {
            lines.add(ttys3);
        }
    }

    protected static class Connections extends RscServiceConnectionImpl {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onServiceConnected(int type) {
            events.add("connected " + type);
        }

        @Override
        public void onServiceDisconnected(int type) {
            events.add("disconnected " + type);
        }
    }
}
