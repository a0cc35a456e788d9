/*
 * Wraps the robot's system binder service in one shared instance so apps can drive the base, head,
 * ears, eyes, power, camera, microphone and two serial links. Most methods forward one call to the
 * binder. On RemoteException they print the stack trace and return a fallback value (0, -1, 1, ""
 * or null) instead of throwing. The four-direction movement methods and stopMove first ask
 * getBottomMode which chassis is present: mode 0 gets a text move command that is framed by
 * string2BH and sent over ttyS3, and mode 1 gets a direct binder motion call. Ear, eye and
 * combined actions, and head codes 1 to 5 and 7 to 9, pair a binder command with an int-array
 * frame sent on the ttyS4 path through sendTtyS4.
 */
package com.drademex.nerves;

import android.os.IBinder;
import android.os.IOnTtyS3Listener;
import android.os.IReemanService;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RobotActionProvider {
    /**
     * Created on first use by getInstance under the class lock; the constructor is public, so
     * separate instances can still be made with new.
     */
    private static RobotActionProvider instance;

    /**
     * Set only by the constructor; every forwarding method dereferences it without a null check.
     */
    private IReemanService drademexService = null;
    /**
     * Fixed value returned by getSDKVersion, not read from the service.
     */
    private String version = "171209";
    /**
     * Looks up the "drademex" binder through android.os.ServiceManager by reflection, since that
     * class is hidden from the public SDK. If the lookup fails, drademexService stays null, and
     * later calls throw NullPointerException, which the RemoteException handlers do not catch.
     */
    public RobotActionProvider() {
        try {
            Method meth = Class.forName("android.os.ServiceManager").getMethod(
                    "getService", String.class);
            // getService is static, hence the null receiver passed to invoke.
            Object obj = meth.invoke(null, "drademex");
            // AIDL's asInterface returns null for a null binder, so a service that is not
            // registered also leaves the field null.
            drademexService = IReemanService.Stub.asInterface((IBinder) obj);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取SDK版本
     */
    public String getSDKVersion() {
        return this.version;
    }

    public static RobotActionProvider getInstance() {
        // Locking on the class object makes the check and the creation one step, so callers racing
        // on first use all get the same instance.
        synchronized (RobotActionProvider.class) {
            if (instance == null) {
                instance = new RobotActionProvider();
            }
            return instance;
        }
    }

    public void exec(String cmd) {
        try {
            drademexService.execCommand(cmd);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendTtyS4(int[] command) {
        // Null or empty arrays are logged and dropped here, so the service never receives a
        // zero-length command.
        if (command == null || command.length < 1) {
            Log.e("senTtys4", "数据不正常");
            return;
        }
        try {
            drademexService.nativeSendcmdnew(command);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void systemHome() {
        try {
            drademexService.setVal(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private helper for the legacy two-int command path; earControl, eyeControl and headControl
     * codes 5 to 13 send their binder command through it.
     */
    @Deprecated

    private void motionControl(int command, int codeP) {
        try {
            drademexService.nativeSendcmd(command, codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void moveFront(int speed, int time) {
        Log.v("DrademexSdk", "moveFront");
        // Any mode other than 0 or 1 sends nothing; getBottomMode reports 1 when its own remote
        // call fails.
        int mode = getBottomMode();
        if (mode == 0) {
            StringBuffer cmd = new StringBuffer();
            // Forward speed is scaled by 10 into the first field with a turn value of 0, so speed
            // 3 produces the text move[30,0].
            cmd.append("move[").append(10*speed).append(",").append(0).append("]");
            sendRosCom(cmd.toString());
        }else if(mode == 1){
            try {
                drademexService.movForward(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public int moveFrontNew(int speed, int time) {
        Log.v("DrademexSdk", "moveFrontNew speed");
        try {
            // Unlike moveFront this skips the chassis-mode check, passes time to the service and
            // returns its result, or 0 after a RemoteException.
            return drademexService.moveForward(speed, time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void moveBack(int speed, int time) {
        Log.v("DrademexSdk", "moveBack");
        int mode = getBottomMode();
        if (mode == 0) {
            StringBuffer cmd = new StringBuffer();
            // Same frame with the sign flipped, so speed 3 produces move[-30,0].
            cmd.append("move[").append(-10*speed).append(",").append(0).append("]");
            sendRosCom(cmd.toString());
        }else if(mode == 1){
            try {
                drademexService.movBackward(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void moveLeft(int speed, int time) {
        Log.v("DrademexSdk", "moveLeft");
        int mode = getBottomMode();
        if (mode == 0) {
            StringBuffer cmd = new StringBuffer();
            // Turning uses the second field with the unscaled speed, so speed 20 produces
            // move[0,20]; moveRight negates it.
            cmd.append("move[").append(0).append(",").append(speed).append("]");
            sendRosCom(cmd.toString());
        }else if(mode == 1){
            try {
                drademexService.movTurnleft(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void moveRight(int speed, int time) {
        Log.v("DrademexSdk", "moveRight");
        int mode = getBottomMode();
        if (mode == 0) {
            StringBuffer cmd = new StringBuffer();
            // Speed 20 produces move[0,-20].
            cmd.append("move[").append(0).append(",").append(-speed).append("]");
            sendRosCom(cmd.toString());
        }else if(mode == 1){
            try {
                drademexService.movTurnright(speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopMove() {
        Log.v("DrademexSdk", "stopMove");
        int mode = getBottomMode();
        if (mode == 0) {
            StringBuffer cmd = new StringBuffer();
            // Zero in both fields is the mode-0 stop command.
            cmd.append("move[").append(0).append(",").append(0).append("]");
            sendRosCom(cmd.toString());
        }else if(mode == 1){
            try {
                drademexService.movStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Deprecated
    public void backLight(int codeP) {
        try {
            drademexService.backlight_enable(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void shutDown() {
        try {
            drademexService.shutdown(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getRobotID() {
        try {
            // The robot ID is the service's CPU info string; an empty string means the remote call
            // failed.
            return drademexService.get_cpuinfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void shieldHome(int codeP) {
        try {
            drademexService.shield_home(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sleep() {
        try {
            drademexService.sleep_all(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void earControl(int codeP) {
        // The ear value goes out on both paths: command 128 through the legacy binder call, then
        // the same value as a ttyS4 frame.
        motionControl(128, codeP);
        earControlTtyS4(codeP);
    }

    public void earControlTtyS4(int codeP) {
        // In every ttyS4 frame built here element 0 equals the array length minus one; for codeP 5
        // this array is {3,128,5,0}, with the last slot left at 0.
        int[] digital = new int[4];
        digital[0] = 3;
        digital[1] = 128;
        digital[2] = codeP;
        sendTtyS4(digital);
    }

    public void eyeControl(int codeP) {
        // Same two-path pattern as earControl, using command 134.
        motionControl(134, codeP);
        eyeControlTtyS4(codeP);
    }

    public void eyeControlTtyS4(int codeP) {
        int[] digital = new int[4];
        digital[0] = 3;
        digital[1] = 134;
        digital[2] = codeP;
        sendTtyS4(digital);
    }

    /**
     * Four-argument overload called by the public headControl for codeT 1 to 4.
     */
    @Deprecated
    private void headControl(int command, int codeT, int codeP, int motorSpeed) {
        try {
            drademexService.head_control(command, codeT, codeP);
            // A motorSpeed of 0 sends no separate 130 speed command.
            if (motorSpeed != 0) {
                drademexService.head_ctcmd(130, motorSpeed);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void headSpeedControl(int command, int motorSpeed) {
        try {
            // The 130 speed command goes to the binder for every command value, even when no ttyS4
            // frame follows.
            drademexService.head_ctcmd(130, motorSpeed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Command 0 maps to sub-code 24 and 1 to 25 in a five-element 129 frame; other values send
        // only the binder speed command. Command 1 with speed 50 gives {4,129,25,50,0}.
        if (command == 0) {
            int[] digital = new int[5];
            digital[0] = 4;
            digital[1] = 129;
            digital[2] = 24;
            digital[3] = motorSpeed;
            sendTtyS4(digital);
        } else if (command == 1) {
            int[] digital = new int[5];
            digital[0] = 4;
            digital[1] = 129;
            digital[2] = 25;
            digital[3] = motorSpeed;
            sendTtyS4(digital);
        }
    }

    public void headControl(int codeT, int codeP, int motorSpeed) {
        Log.v("DrademexSdk", "headControl");
        // codeT 1 and 2 use binder command 132 and codeT 3 and 4 use 131 with the second argument
        // swapped (3 sends 2, 4 sends 1); each of these also sends a ttyS4 head frame carrying the
        // raw codeT. Codes 5 to 13 map to fixed motionControl pairs and ignore codeP and
        // motorSpeed. Unknown codes do nothing.
        if (codeT == 1) {
            headControl(132, 1, codeP, motorSpeed);
            headControlTtyS4(codeT, codeP, motorSpeed);
        } else if (codeT == 2) {
            headControl(132, 2, codeP, motorSpeed);
            headControlTtyS4(codeT, codeP, motorSpeed);
        } else if (codeT == 3) {
            headControl(131, 2, codeP, motorSpeed);
            headControlTtyS4(codeT, codeP, motorSpeed);
        } else if (codeT == 4) {
            headControl(131, 1, codeP, motorSpeed);
            headControlTtyS4(codeT, codeP, motorSpeed);
        } else if (codeT == 5) {
            motionControl(137, 255);
            combinedActionTtyS4(21);
        } else if (codeT == 6) {
            // Codes 6 and 10 to 13 send no ttyS4 counterpart.
            motionControl(131, 204);
        } else if (codeT == 7) {
            motionControl(133, 255);
            combinedActionTtyS4(14);
        } else if (codeT == 8) {
            motionControl(133, 15);
            combinedActionTtyS4(15);
        } else if (codeT == 9) {
            motionControl(133, 240);
            combinedActionTtyS4(16);
        } else if (codeT == 10) {
            motionControl(129, 16);
        } else if (codeT == 11) {
            motionControl(129, 17);
        } else if (codeT == 12) {
            motionControl(129, 18);
        } else if (codeT == 13) {
            motionControl(129, 19);
        }
    }

    public void headControlTtyS4(int codeT, int codeP, int motorSpeed) {
        // For codeT 2, codeP 10 and speed 30 the frame is {5,132,30,2,10,0}.
        int[] digital = new int[6];
        digital[0] = 5;
        digital[1] = 132;
        digital[2] = motorSpeed;
        digital[3] = codeT;
        digital[4] = codeP;
        sendTtyS4(digital);
    }

    @Deprecated
    public void leftWelcome(int codeP) {
        try {
            drademexService.left_hand(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void rightWelcome(int codeP) {
        try {
            drademexService.right_hand(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void combinedAction(int codeP) {
        try {
            drademexService.headEarled(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs even when headEarled threw, since the catch above only logs.
        combinedActionTtyS4(codeP);
    }

    public void combinedActionTtyS4(int codeP) {
        int[] digital = new int[4];
        digital[0] = 3;
        digital[1] = 129;
        digital[2] = codeP;
        sendTtyS4(digital);
    }

    public int getScramState() {
        try {
            // -1 is returned only when the remote call fails.
            return drademexService.get_scram_state();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int[] getHeadPosition() {
        try {
            // Sends 136 with 15 and with 240 on the legacy path and a {2,0x88,0x88} ttyS4 frame,
            // then returns what nativeHeadpos reports; null means a RemoteException occurred.
            drademexService.head_ctcmd(136, 15);
            drademexService.head_ctcmd(136, 240);
            int[] _headpos = {2, 0x88, 0x88};
            sendTtyS4(_headpos);
            return drademexService.nativeHeadpos();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setOnTtyS3Listener(IOnTtyS3Listener ttyS3Listener) {
        try {
            drademexService.setOnTtyS3Listener(ttyS3Listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getBottomMode() {
        try {
            // On RemoteException this reports mode 1, so movement then takes the direct binder
            // path.
            return drademexService.get_robot_model();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void sendRosCom(String rosCommand) {
       // Text commands are framed by string2BH before they go out on ttyS3.
       sendTtyS3(string2BH(rosCommand));
    }

    public void sendTtyS3(byte[] command) {
        try {
            drademexService.send_to_ttys3(command);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a frame of the form 0xAA, 0x54, length byte, command bytes, checksum byte. The
     * checksum starts as the length and is XORed with every payload byte, so "ab" (0x61,0x62)
     * gives AA 54 02 61 62 01, because 2^0x61^0x62 is 0x01.
     */
    private byte[] string2BH(String command) {
        // getBytes uses the platform default charset, which is UTF-8 on Android, so the length
        // counts encoded bytes rather than characters.
        byte[] buffer = command.getBytes();
        byte[] sendBytes = new byte[buffer.length + 4];
        // The byte cast keeps only the low 8 bits, so a payload over 255 bytes wraps in both the
        // length byte and the checksum seed.
        sendBytes[sendBytes.length - 1] = (byte) buffer.length;
        for (int i = 0; i < buffer.length; i++) {
            sendBytes[sendBytes.length - 1] = (byte) (sendBytes[sendBytes.length - 1] ^ buffer[i]);
            sendBytes[i + 3] = buffer[i];
        }
        // The header is written after the loop; the loop only writes from index 3 on, so the order
        // of the two steps does not matter.
        sendBytes[0] = (byte) 170;
        sendBytes[1] = (byte) 84;
        sendBytes[2] = (byte) buffer.length;
        return sendBytes;
    }

    public void cameraSwitch(boolean status) {
        try {
            if (status) {
                // true passes 3 and false passes 4 to the service.
                drademexService.camera_switch(3);
            } else {
                drademexService.camera_switch(4);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int setMicAngle(int angle) {
        try {
            // -1 marks a failed remote call; otherwise the service's own return value is passed
            // through.
            return drademexService.mic6_set_angle(angle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return  -1;
    }

    public String getHardVersion(int codeP) {
        try {
            return drademexService.get_version(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setBeam(int codeP) {
        try {
            drademexService.cae_setbeam(codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getRevTtys3(int timeout) {
        try {
            // timeout is passed unchanged; 0 is both a possible service result and the fallback
            // after a RemoteException.
            return drademexService.get_rev_tty3(timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getRemotecodeCount(int countType, int codeP) {
        try {
            return drademexService.get_remote_code_count(countType, codeP);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failed reads of the remote-code count return 0, while failed writes below return -1.
        return 0;
    }

    public int setRemotecodeCount(int countType, int codeP, int value) {
        try {
            return drademexService.set_remote_code_count(countType, codeP, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
