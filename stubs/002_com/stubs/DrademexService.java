/*
 * Every method goes through call, which checks failing before logging, so a failed call leaves no
 * entry in calls and no frame in ttyS3 or ttyS4. Otherwise it logs the name and arguments and
 * returns the preset field. nativeSendcmdnew puts its int array into ttyS4. Remote code counts are
 * keyed by countType, a slash and codeP, so type 1 code 12 gives "1/12" and stays apart from type
 * 11 code 2, "11/2". Counts read 0 until set, and set_remote_code_count returns result rather than
 * the stored value. push needs setOnTtyS3Listener first.
 */
package stubs;

import android.os.IOnTtyS3Listener;
import android.os.IReemanService;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the robot's "drademex" system service as part 002 calls it
 * (android.os.IReemanService), a device. It records each call with its arguments in order and each
 * ttyS3 and ttyS4 frame as sent, answers queries from the state that the caller sets, keeps the
 * remote code counts that are set, fails the calls named in failing with a RemoteException, and
 * hands a line that the caller pushes to the registered ttyS3 listener, as the ROS base would.
 */
public class DrademexService extends IReemanService.Stub {
    public final List<String> calls = new ArrayList<>();
    public final List<byte[]> ttyS3 = new ArrayList<>();
    public final List<int[]> ttyS4 = new ArrayList<>();
    public final Map<Integer, String> versions = new HashMap<>();
    private final Map<String, Integer> remoteCodeCounts = new HashMap<>();
    public int robotModel = 1;
    public int[] headPosition = {};
    public String cpuInfo = "";
    public int scramState;
    /** What the robot answers to a move, a setting or a ttyS3 read. */
    public int result;
    public final Set<String> failing = new HashSet<>();
    private IOnTtyS3Listener listener;

    public void push(String line) throws RemoteException {
        listener.onTtyS3(line);
    }

    private void call(String name, Object... args) throws RemoteException {
        if (failing.contains(name))
            throw new RemoteException(name);
        calls.add(name + Arrays.toString(args));
    }

    @Override
    public void execCommand(String cmd) throws RemoteException {
        call("execCommand", cmd);
    }

    @Override
    public void nativeSendcmdnew(int[] command) throws RemoteException {
        call("nativeSendcmdnew");
        ttyS4.add(command);
    }

    @Override
    public void setVal(int value) throws RemoteException {
        call("setVal", value);
    }

    @Override
    public void nativeSendcmd(int command, int codeP) throws RemoteException {
        call("nativeSendcmd", command, codeP);
    }

    @Override
    public void movForward(int speed) throws RemoteException {
        call("movForward", speed);
    }

    @Override
    public int moveForward(int speed, int time) throws RemoteException {
        call("moveForward", speed, time);
        return result;
    }

    @Override
    public void movBackward(int speed) throws RemoteException {
        call("movBackward", speed);
    }

    @Override
    public void movTurnleft(int speed) throws RemoteException {
        call("movTurnleft", speed);
    }

    @Override
    public void movTurnright(int speed) throws RemoteException {
        call("movTurnright", speed);
    }

    @Override
    public void movStop() throws RemoteException {
        call("movStop");
    }

    @Override
    public void backlight_enable(int codeP) throws RemoteException {
        call("backlight_enable", codeP);
    }

    @Override
    public void shutdown(String reason) throws RemoteException {
        call("shutdown", reason);
    }

    @Override
    public String get_cpuinfo() throws RemoteException {
        call("get_cpuinfo");
        return cpuInfo;
    }

    @Override
    public void shield_home(int codeP) throws RemoteException {
        call("shield_home", codeP);
    }

    @Override
    public void sleep_all(int codeP) throws RemoteException {
        call("sleep_all", codeP);
    }

    @Override
    public void head_control(int command, int codeT, int codeP) throws RemoteException {
        call("head_control", command, codeT, codeP);
    }

    @Override
    public void head_ctcmd(int command, int codeP) throws RemoteException {
        call("head_ctcmd", command, codeP);
    }

    @Override
    public void left_hand(int codeP) throws RemoteException {
        call("left_hand", codeP);
    }

    @Override
    public void right_hand(int codeP) throws RemoteException {
        call("right_hand", codeP);
    }

    @Override
    public void headEarled(int codeP) throws RemoteException {
        call("headEarled", codeP);
    }

    @Override
    public int get_scram_state() throws RemoteException {
        call("get_scram_state");
        return scramState;
    }

    @Override
    public int[] nativeHeadpos() throws RemoteException {
        call("nativeHeadpos");
        return headPosition;
    }

    @Override
    public void setOnTtyS3Listener(IOnTtyS3Listener listener) throws RemoteException {
        call("setOnTtyS3Listener");
        this.listener = listener;
    }

    @Override
    public int get_robot_model() throws RemoteException {
        call("get_robot_model");
        return robotModel;
    }

    @Override
    public void send_to_ttys3(byte[] command) throws RemoteException {
        call("send_to_ttys3");
        ttyS3.add(command);
    }

    @Override
    public void camera_switch(int codeP) throws RemoteException {
        call("camera_switch", codeP);
    }

    @Override
    public int mic6_set_angle(int angle) throws RemoteException {
        call("mic6_set_angle", angle);
        return result;
    }

    @Override
    public String get_version(int codeP) throws RemoteException {
        call("get_version", codeP);
        return versions.get(codeP);
    }

    @Override
    public void cae_setbeam(int codeP) throws RemoteException {
        call("cae_setbeam", codeP);
    }

    @Override
    public int get_rev_tty3(int timeout) throws RemoteException {
        call("get_rev_tty3", timeout);
        return result;
    }

    @Override
    public int get_remote_code_count(int countType, int codeP) throws RemoteException {
        call("get_remote_code_count", countType, codeP);
        return remoteCodeCounts.getOrDefault(countType + "/" + codeP, 0);
    }

    @Override
    public int set_remote_code_count(int countType, int codeP, int value) throws RemoteException {
        call("set_remote_code_count", countType, codeP, value);
        remoteCodeCounts.put(countType + "/" + codeP, value);
        return result;
    }
}
