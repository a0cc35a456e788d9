/*
 * Checks RobotActionProvider against the DrademexService that StandInTest sets up. Each test calls
 * provider methods, then compares what the service recorded (calls, ttyS3 and ttyS4 frames) or
 * what the provider returned with fixed values. The shell tests start real local processes, so the
 * host needs test, sleep, echo and cat. Base-mode tests change robot.robotModel[0] between calls
 * on one provider, so the same method takes different routes. Failure tests list service methods
 * in robot.failing and pin the value each getter falls back to.
 */
package com.drademex.nerves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldalix.reemanclient.StandInTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class RobotActionProviderTest extends StandInTest {
    /**
     * Gives each test a fresh folder, deleted afterwards, for the file that cat writes through the
     * pipe.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RobotActionProvider provider;

    @Before
    public void getProvider() {
        provider = RobotActionProvider.getInstance();
    }

    @Test
    public void givesItsSdkVersion() {
        assertEquals("180226", provider.getSDKVersion());
    }

    @Test
    public void runsShellCommandsAndTheirPipes() throws Exception {
        assertEquals(0, provider.exec("test -d /proc"));
        // A real sleep process keeps a pid alive for the lookup, and it is destroyed straight
        // after.
        Process sleep = new ProcessBuilder("sleep", "10").start();
        StringBuffer name = new StringBuffer();
        // The process name is written into the given StringBuffer, and the return value is the
        // status, 0 here.
        assertEquals(0, provider.getProcessNameByPid((int) sleep.pid(), name));
        sleep.destroy();
        assertEquals("sleep", name.toString());

        int reader = provider.execOpen("echo one; echo two", "r");
        StringBuffer read = new StringBuffer("> ");
        // execRead appends to what the buffer already holds, so the "> " prefix survives; 8 is the
        // character count of "one\ntwo\n".
        assertEquals(8, provider.execRead(reader, read));
        assertEquals("> one\ntwo\n", read.toString());
        // Closing a read pipe returns the command's exit status, which is 0 for echo.
        assertEquals(0, provider.execClose(reader));

        File file = new File(folder.getRoot(), "written");
        int writer = provider.execOpen("cat > " + file, "w");
        // execWrite returns the number of characters written, 5 for "hello".
        assertEquals(5, provider.execWrite(writer, "hello"));
        // The file is read only after execClose, because cat keeps writing until its input ends.
        assertEquals(0, provider.execClose(writer));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void reportsFailingShellCommands() {
        // exec returns the shell's exit status rather than a fixed error code, so "exit 3" gives
        // 3.
        assertEquals(3, provider.exec("exit 3"));
        int reader = provider.execOpen("exit 2", "r");
        assertEquals(2, provider.execClose(reader));
        // A handle that has been closed can no longer be read and gives -1.
        assertEquals(-1, provider.execRead(reader, new StringBuffer()));
        // Mode "x" is refused with -1, and so is the negative pid below.
        assertEquals(-1, provider.execOpen("true", "x"));
        assertEquals(-1, provider.getProcessNameByPid(-5, new StringBuffer()));
    }

    @Test
    public void framesTtyS4Commands() {
        provider.earControlTtyS4(5);
        provider.eyeControlTtyS4(2);
        provider.headControlTtyS4(1, 2, 300, 4);
        provider.combinedActionTtyS4(9);
        provider.getHeadPosition();
        // Every frame begins with AA 55. The list must match exactly, so getHeadPosition also
        // sends a frame, the last one.
        assertEquals(Arrays.asList(
                "AA 55 04 03 80 05 00 86",
                "AA 55 04 03 86 02 00 87",
                "AA 55 07 06 84 01 02 2C 04 00 A9",
                "AA 55 04 03 81 09 00 8B",
                "AA 55 03 02 88 88 02"), robot.ttyS4.stream().map(StandInTest::hex).toList());
    }

    @Test
    public void dropsNullAndEmptyTtyS4Frames() {
        // Null and empty arrays send nothing, not even an empty frame.
        provider.sendTtyS4(null);
        provider.sendTtyS4(new byte[0]);
        assertTrue(robot.ttyS4.isEmpty());
    }

    @Test
    public void movesAsRosTextInBaseModeOne() {
        moveEveryWay();
        // With the base mode left as set up, speed 5 goes out as 50 whether or not a second
        // argument is given. Left turns are positive, right turns are negative, and stop is
        // move[0,0].
        assertEquals(Arrays.asList("move[50,0]", "move[50,0]", "move[-50,0]", "move[0,90]", "move[0,-90]",
                "move[0,0]"), rosTexts());
    }

    @Test
    public void routesMotionByBaseMode() {
        // Mode 0 calls the robot's motion methods by name. The two-argument moveFront passes both
        // values to moveForward, and the other methods pass only their first value.
        robot.robotModel[0] = 0;
        moveEveryWay();
        assertEquals(Arrays.asList("moveForward[5, 3]", "movForward[5]", "movBackward[5]", "movTurnleft[90]",
                "movTurnright[90]", "movStop[]"), motionCalls());

        robot.robotModel[0] = 2;
        // Mode 2 sends ROS text as the default mode does: six frames for six calls.
        moveEveryWay();
        assertEquals(6, robot.ttyS3.size());

        robot.robotModel[0] = 3;
        // Mode 3 adds neither ttyS3 frames nor motion calls, so both counts stay at six.
        moveEveryWay();
        assertEquals(6, robot.ttyS3.size());
        assertEquals(6, motionCalls().size());

        // When reading the model fails, stopMove falls back to ROS text, which becomes the seventh
        // frame at index 6.
        robot.failing.add("get_robot_model");
        provider.stopMove();
        assertEquals("move[0,0]", rosTexts().get(6));
    }

    private void moveEveryWay() {
        provider.moveFront(5, 3);
        provider.moveFront(5);
        provider.moveBack(5, 3);
        provider.moveLeft(90, 3);
        provider.moveRight(90, 3);
        provider.stopMove();
    }

    private List<String> motionCalls() {
        // The prefix "mov" matches moveForward as well as movForward and the rest.
        return robot.calls.stream().filter(call -> call.startsWith("mov")).toList();
    }

    @Test
    public void framesRosTextForTtyS3() {
        provider.sendRosCom("ab");
        provider.sendTtyS3(new byte[]{1, 2});
        // Worked frame: AA 54, length 02, the bytes of "ab", then one closing byte. sendTtyS3
        // passes its raw bytes through without framing.
        assertEquals("AA 54 02 61 62 01", hex(robot.ttyS3.get(0)));
        assertEquals("01 02", hex(robot.ttyS3.get(1)));
    }

    @Test
    public void callsTheRobot() {
        robot.cpuInfo = "R-7";
        robot.mcuInfo = "MCU 2";
        robot.scramState = 1;
        robot.robotModel[1] = 4;
        robot.robotModel[2] = 5;
        robot.versions.put(2, "H 1.2");
        robot.result = 7;
        provider.shutDown();
        provider.shieldHome(1);
        provider.setBeam(2);
        assertEquals("R-7", provider.getRobotID());
        assertEquals("MCU 2", provider.getMCUVersion());
        assertEquals(1, provider.getScramState());
        assertEquals(5, provider.getHeadMode());
        assertEquals(4, provider.getArgMode());
        assertEquals("H 1.2", provider.getHardVersion(2));
        assertEquals(7, provider.setMicAngle(30));
        assertEquals(7, provider.getRevTtys3(100));
        assertEquals(7, provider.recordApi(1));
        assertEquals(7, provider.controlAudio(3));
        // getHeadMode reads model index 2 and getArgMode reads index 1. Every int-returning call
        // passes back robot.result, which is 7 here.
        assertEquals(Arrays.asList("shutdown[null]", "shield_home[1]", "cae_setbeam[2]", "get_cpuinfo[]",
                "get_mcuinfo[]", "get_scram_state[]", "get_robot_model[2]", "get_robot_model[1]",
                "get_version[2]", "mic6_set_angle[30]", "get_rev_tty3[100]", "record_api[1]",
                "drademex_control_ifly_audio[3]"), robot.calls);
    }

    @Test
    public void givesFailureValuesWhenTheRobotFails() {
        robot.failing.addAll(Arrays.asList("shutdown", "get_cpuinfo", "get_mcuinfo", "get_scram_state",
                "get_robot_model", "get_version", "mic6_set_angle", "get_rev_tty3", "record_api",
                "drademex_control_ifly_audio"));
        provider.shutDown();
        assertEquals("", provider.getRobotID());
        // On failure the MCU version falls back to a fixed Chinese message, while the robot ID and
        // hardware version fall back to "".
        assertEquals("无法获取到", provider.getMCUVersion());
        assertEquals(-1, provider.getScramState());
        // All three mode getters fall back to 1.
        assertEquals(1, provider.getHeadMode());
        assertEquals(1, provider.getArgMode());
        assertEquals(1, provider.getBottomMode());
        assertEquals("", provider.getHardVersion(2));
        assertEquals(-1, provider.setMicAngle(30));
        // getRevTtys3 and controlAudio fall back to 0, not to -1 like the other int calls.
        assertEquals(0, provider.getRevTtys3(100));
        assertEquals(-1, provider.recordApi(1));
        assertEquals(0, provider.controlAudio(3));
    }
}
