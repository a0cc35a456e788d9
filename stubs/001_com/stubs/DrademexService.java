/*
 * Every method goes through call, which checks failing before logging, so a failed call leaves no
 * entry in calls and no frame in ttyS3 or ttyS4. Otherwise it logs the name and arguments and
 * returns the field set beforehand. Nothing is driven. push needs setOnTtyS3Listener to have run
 * first, or it throws a NullPointerException. get_robot_model accepts only selectors 0 to 2, and
 * get_version gives null for a type with no entry.
 */
package stubs;

import android.os.RemoteException;
import android.service.reeman.IOnTtyS3Listener;
import android.service.reeman.IReemanService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the robot's "drademex" system service as part 001 calls it
 * (android.service.reeman.IReemanService), a device. It records each call with its arguments in
 * order and each ttyS3 and ttyS4 frame byte for byte, answers queries from the state that the
 * caller sets, fails the calls named in failing with a RemoteException, and hands a line that the
 * caller pushes to the registered ttyS3 listener, as the ROS base would.
 */
public class DrademexService extends IReemanService.Stub {
    public final List<String> calls = new ArrayList<>();
    public final List<byte[]> ttyS3 = new ArrayList<>();
    public final List<byte[]> ttyS4 = new ArrayList<>();
    /** The robot model per selector: 0 the base, 1 the arg, 2 the head. */
    public final int[] robotModel = {1, 1, 1};
    public final Map<Integer, String> versions = new HashMap<>();
    public String cpuInfo = "";
    public String mcuInfo = "";
    public int scramState;
    /** What the robot answers to a setting, a recording, an audio control or a ttyS3 read. */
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
    public void send_to_ttys4(byte[] data) throws RemoteException {
        call("send_to_ttys4");
        ttyS4.add(data);
    }

    @Override
    public void moveForward(int distance, int speed) throws RemoteException {
        call("moveForward", distance, speed);
    }

    @Override
    public void movForward(int distance) throws RemoteException {
        call("movForward", distance);
    }

    @Override
    public void movBackward(int distance) throws RemoteException {
        call("movBackward", distance);
    }

    @Override
    public void movTurnleft(int angle) throws RemoteException {
        call("movTurnleft", angle);
    }

    @Override
    public void movTurnright(int angle) throws RemoteException {
        call("movTurnright", angle);
    }

    @Override
    public void movStop() throws RemoteException {
        call("movStop");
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
    public void shield_home(int value) throws RemoteException {
        call("shield_home", value);
    }

    @Override
    public String get_mcuinfo() throws RemoteException {
        call("get_mcuinfo");
        return mcuInfo;
    }

    @Override
    public int get_scram_state() throws RemoteException {
        call("get_scram_state");
        return scramState;
    }

    @Override
    public void setOnTtyS3Listener(IOnTtyS3Listener listener) throws RemoteException {
        call("setOnTtyS3Listener");
        this.listener = listener;
    }

    @Override
    public int get_robot_model(int type) throws RemoteException {
        call("get_robot_model", type);
        return robotModel[type];
    }

    @Override
    public void send_to_ttys3(byte[] data) throws RemoteException {
        call("send_to_ttys3");
        ttyS3.add(data);
    }

    @Override
    public String get_version(int type) throws RemoteException {
        call("get_version", type);
        return versions.get(type);
    }

    @Override
    public int mic6_set_angle(int angle) throws RemoteException {
        call("mic6_set_angle", angle);
        return result;
    }

    @Override
    public void cae_setbeam(int type) throws RemoteException {
        call("cae_setbeam", type);
    }

    @Override
    public int get_rev_tty3(int timeout) throws RemoteException {
        call("get_rev_tty3", timeout);
        return result;
    }

    @Override
    public int record_api(int type) throws RemoteException {
        call("record_api", type);
        return result;
    }

    @Override
    public int drademex_control_ifly_audio(int type) throws RemoteException {
        call("drademex_control_ifly_audio", type);
        return result;
    }
}
