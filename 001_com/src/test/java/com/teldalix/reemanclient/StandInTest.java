/*
 * Each test instance gets its own DrademexService, so recorded calls and frames start empty.
 * Before the test runs, StandIns ties it to IReemanService. hex and rosTexts turn recorded frames
 * into text, and Heard and Connections record callbacks in the order they arrive.
 */
package com.teldalix.reemanclient;

import android.app.Application;
import android.service.reeman.IReemanService;

import com.teldalix.impl.OnROSListener;
import com.teldalix.impl.RscServiceConnectionImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.DrademexService;
import stubs.StandIns;

/** Installs the stand-ins before each test and reads what reached them. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected final DrademexService robot = new DrademexService();
    protected StandIns standIns;
    protected Application app;

    @Before
    public void installStandIns() {
        standIns = new StandIns(IReemanService.class, robot);
        app = RuntimeEnvironment.getApplication();
    }

    protected static String hex(byte[] frame) {
        StringBuilder text = new StringBuilder();
        for (byte b : frame)
            text.append(String.format(" %02X", b));
        // Each byte is written with a leading space, and substring(1) drops the first one. An
        // empty frame would throw here.
        return text.substring(1);
    }

    /** The payload text of each ttyS3 frame: AA 54 len payload check. */
    protected List<String> rosTexts() {
        List<String> texts = new ArrayList<>();
        for (byte[] frame : robot.ttyS3)
            texts.add(new String(frame, 3, frame.length - 4));
        return texts;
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
