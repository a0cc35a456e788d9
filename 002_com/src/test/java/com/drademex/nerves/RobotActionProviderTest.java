/*
 * Checks RobotActionProvider against the recorded DrademexService. exec goes to the robot's
 * execCommand rather than a local shell, and ttyS4 frames are int arrays. Head commands are
 * checked both as frames and as the service calls made alongside them. robot.robotModel is a
 * single int that each test sets as needed. Failure tests list methods in robot.failing and pin
 * each fallback value.
 */
package com.drademex.nerves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teldalix.reemanclient.StandInTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RobotActionProviderTest extends StandInTest {
    private RobotActionProvider provider;

    @Before
    public void getProvider() {
        provider = RobotActionProvider.getInstance();
    }

    @Test
    public void givesItsSdkVersionAndRunsCommandsOnTheRobot() {
        // No local process is started; the command reaches execCommand exactly as written.
        provider.exec("ls /sdcard");
        assertEquals("171209", provider.getSDKVersion());
        assertEquals(Collections.singletonList("execCommand[ls /sdcard]"), robot.calls);
    }

    @Test
    public void sendsIntFrames() {
        robot.headPosition = new int[]{12, 34};
        provider.earControl(5);
        provider.eyeControl(2);
        provider.headControl(1, 30, 4);
        provider.headSpeedControl(0, 6);
        provider.combinedAction(7);
        assertArrayEquals(new int[]{12, 34}, provider.getHeadPosition());
        // In every expected frame, the first number equals the count of numbers after it; [3, 128,
        // 5, 0], for example, has three.
        assertEquals(Arrays.asList("[3, 128, 5, 0]", "[3, 134, 2, 0]", "[5, 132, 4, 1, 30, 0]", "[4, 129, 24, 6, 0]",
                "[3, 129, 7, 0]", "[2, 136, 136]"), ttyS4());
        // headControl also calls head_control and, for speed 4, head_ctcmd. combinedAction(7)
        // makes three calls: headEarled[7] and two head_ctcmd[136, ...] calls.
        assertEquals(Arrays.asList("nativeSendcmd[128, 5]", "nativeSendcmd[134, 2]", "head_control[132, 1, 30]",
                "head_ctcmd[130, 4]", "head_ctcmd[130, 6]", "headEarled[7]", "head_ctcmd[136, 15]",
                "head_ctcmd[136, 240]", "nativeHeadpos[]"), serviceCalls());
    }

    /** The calls besides the ttyS4 frames. */
    private List<String> serviceCalls() {
        // The prefix nativeSendcmdnew does not match nativeSendcmd[...], so those calls stay in
        // the list.
        return robot.calls.stream().filter(call -> !call.startsWith("nativeSendcmdnew")).toList();
    }

    @Test
    public void dropsNullAndEmptyIntFrames() {
        provider.sendTtyS4(null);
        // Null and empty arrays send nothing.
        provider.sendTtyS4(new int[0]);
        assertTrue(robot.ttyS4.isEmpty());
    }

    @Test
    public void headControlFollowsItsTable() {
        provider.headControl(3, 40, 0);
        provider.headControl(5, 0, 0);
        provider.headControl(6, 0, 0);
        provider.headControl(14, 0, 0);
        // Four calls give two frames and three service calls in all. With speed 0, no head_ctcmd
        // call appears.
        assertEquals(Arrays.asList("[5, 132, 0, 3, 40, 0]", "[3, 129, 21, 0]"), ttyS4());
        assertEquals(Arrays.asList("head_control[131, 2, 40]", "nativeSendcmd[137, 255]", "nativeSendcmd[131, 204]"),
                serviceCalls());
    }

    @Test
    public void headSpeedControlFramesOnlyCommandsZeroAndOne() {
        provider.headSpeedControl(1, 6);
        provider.headSpeedControl(2, 7);
        // Command 1 is framed and command 2 is not, yet speed 7 still goes out through head_ctcmd.
        assertEquals(Collections.singletonList("[4, 129, 25, 6, 0]"), ttyS4());
        assertTrue(robot.calls.contains("head_ctcmd[130, 7]"));
    }

    @Test
    public void movesAsRosTextInBaseModeZero() {
        robot.robotModel = 0;
        moveEveryWay();
        // In mode 0 moves go out as ROS text: speed 5 becomes 50, left turns are positive and
        // right turns negative.
        assertEquals(Arrays.asList("move[50,0]", "move[-50,0]", "move[0,90]", "move[0,-90]", "move[0,0]"), rosTexts());
    }

    @Test
    public void routesMotionByBaseMode() {
        robot.result = 1;
        // moveFrontNew calls moveForward with both values and returns the robot's result.
        assertEquals(1, provider.moveFrontNew(5, 2));
        moveEveryWay();
        robot.robotModel = 2;
        moveEveryWay();
        robot.failing.add("get_robot_model");
        provider.stopMove();
        // Neither the default mode, nor mode 2, nor a failed model read sends any ROS text.
        assertTrue(robot.ttyS3.isEmpty());
        // The default mode makes one mov* call per move. Mode 2 and the failing stopMove together
        // add only one more movStop[].
        assertEquals(Arrays.asList("moveForward[5, 2]", "movForward[5]", "movBackward[5]", "movTurnleft[90]",
                "movTurnright[90]", "movStop[]", "movStop[]"),
                robot.calls.stream().filter(call -> call.startsWith("mov")).toList());
    }

    private void moveEveryWay() {
        provider.moveFront(5, 3);
        provider.moveBack(5, 3);
        provider.moveLeft(90, 3);
        provider.moveRight(90, 3);
        provider.stopMove();
    }

    @Test
    public void framesRosTextForTtyS3() {
        provider.sendRosCom("ab");
        provider.sendTtyS3(new byte[]{1, 2});
        // 170 and 84 are AA 54, followed by length 2, the bytes of "ab" and one closing byte.
        // sendTtyS3 sends raw bytes unframed.
        assertArrayEquals(new byte[]{(byte) 170, 84, 2, 0x61, 0x62, 1}, robot.ttyS3.get(0));
        assertArrayEquals(new byte[]{1, 2}, robot.ttyS3.get(1));
    }

    @Test
    public void callsTheRobot() {
        robot.cpuInfo = "R-7";
        robot.scramState = 1;
        robot.versions.put(2, "H 1.2");
        robot.result = 7;
        provider.systemHome();
        provider.shutDown();
        provider.shieldHome(1);
        provider.sleep();
        provider.backLight(1);
        provider.leftWelcome(2);
        provider.rightWelcome(3);
        provider.cameraSwitch(true);
        provider.cameraSwitch(false);
        provider.setBeam(2);
        assertEquals("R-7", provider.getRobotID());
        assertEquals(1, provider.getScramState());
        assertEquals(7, provider.setMicAngle(30));
        assertEquals("H 1.2", provider.getHardVersion(2));
        assertEquals(7, provider.getRevTtys3(100));
        assertEquals(7, provider.setRemotecodeCount(1, 2, 9));
        // Reads back the 9 that setRemotecodeCount stored for the same pair, 1 and 2.
        assertEquals(9, provider.getRemotecodeCount(1, 2));
        // systemHome and sleep both send 0. cameraSwitch sends 3 for true and 4 for false.
        assertEquals(Arrays.asList("setVal[0]", "shutdown[null]", "shield_home[1]", "sleep_all[0]",
                "backlight_enable[1]", "left_hand[2]", "right_hand[3]", "camera_switch[3]", "camera_switch[4]",
                "cae_setbeam[2]", "get_cpuinfo[]", "get_scram_state[]", "mic6_set_angle[30]", "get_version[2]",
                "get_rev_tty3[100]", "set_remote_code_count[1, 2, 9]", "get_remote_code_count[1, 2]"), robot.calls);
    }

    @Test
    public void givesFailureValuesWhenTheRobotFails() {
        robot.failing.addAll(Arrays.asList("get_cpuinfo", "get_scram_state", "mic6_set_angle", "get_version",
                "get_rev_tty3", "get_remote_code_count", "set_remote_code_count", "moveForward", "nativeHeadpos"));
        assertEquals("", provider.getRobotID());
        assertEquals(-1, provider.getScramState());
        assertEquals(-1, provider.setMicAngle(30));
        assertEquals("", provider.getHardVersion(2));
        // getRevTtys3 and getRemotecodeCount fall back to 0, while the other int calls fall back
        // to -1.
        assertEquals(0, provider.getRevTtys3(100));
        assertEquals(0, provider.getRemotecodeCount(1, 2));
        assertEquals(-1, provider.setRemotecodeCount(1, 2, 9));
        assertEquals(0, provider.moveFrontNew(5, 2));
        // getHeadPosition falls back to null, so callers must check it before indexing.
        assertNull(provider.getHeadPosition());
    }
}
