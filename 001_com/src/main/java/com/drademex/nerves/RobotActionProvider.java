/*
 * Gives apps one entry point to the robot's hardware. It finds the "drademex" binder by
 * reflection, then forwards calls to it, to the native process helpers in ServantJni and to two
 * serial lines. Motion methods first ask the service for the base mode through getBottomMode, then
 * choose between text commands on ttyS3 and direct service calls. Byte commands for ttyS4, and
 * text sent through sendRosCom, are each wrapped in a frame with a header, a length byte and an
 * XOR checksum before sending. Remote failures mostly turn into fixed fallback values.
 */
package com.drademex.nerves;

import android.os.IBinder;
import android.os.RemoteException;
import android.service.reeman.IOnTtyS3Listener;
import android.service.reeman.IReemanService;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;



/**
 * Shared wrapper around the "drademex" system binder. Motion calls are routed by the base mode:
 * modes 1 and 2 send "move[linear,angular]" text on ttyS3, mode 0 calls the service directly, and
 * any other mode does nothing.
 */
public class RobotActionProvider {
    /**
     * Lazily created by getInstance under the class lock. The constructor is public as well, so
     * code that calls it directly gets a separate instance that does its own lookup.
     */
    private static RobotActionProvider instance;
    /**
     * Set once by the constructor, and stays null if any step of the reflective lookup throws.
     */
    private IReemanService drademexService = null;
    /**
     * Fixed text returned by getSDKVersion; nothing else in this class reads it.
     */
    private String version="180226";
    public RobotActionProvider() {
        try{
            // ServiceManager is hidden API, so the "drademex" binder is looked up by reflection
            Method method=Class.forName("android.os.ServiceManager")
                    .getMethod("getService",String.class);
            // getService is static, so invoke takes no receiver. Any reflection failure below
            // only prints the trace and leaves drademexService null.
            Object service=method.invoke(null,"drademex");
            // asInterface wraps the raw binder in a proxy for the AIDL interface, and yields null
            // when getService found no service under that name.
            drademexService = IReemanService.Stub.asInterface((IBinder) service);
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }catch (InvocationTargetException e){
            e.printStackTrace();
        }
    }

    public String getSDKVersion(){
        return version;
    }

    public static RobotActionProvider getInstance(){
        // The check and the creation happen in one synchronized block, so concurrent first calls
        // still build a single instance.
        synchronized (RobotActionProvider.class){
            if(instance==null){
                instance=new RobotActionProvider();
            }
            return instance;
        }
    }

    /**
     * Each exec* wrapper adds nothing of its own and returns the native int result unchanged.
     */
    public int exec(String cmd){
        return ServantJni.execCMD(cmd);
    }

    public int getProcessNameByPid(int pid, StringBuffer processName){
        // Argument order is swapped here, because the native signature takes the StringBuffer
        // before the pid.
        return ServantJni.getProcessNameByPid(processName,pid);
    }

    public int execOpen(String cmd, String actionType){
        return ServantJni.execOpen(cmd,actionType);
    }

    public int execRead(int id, StringBuffer readBuff){
        return ServantJni.execRead(id,readBuff);
    }

    public int execWrite(int id, String writeData){
        return ServantJni.execWrite(id,writeData);
    }

    public int execClose(int id){
        return ServantJni.execClose(id);
    }

    public void sendTtyS4(byte[] in) {
        // Null or empty input is rejected before framing, so byte2BH is never asked from here to
        // frame an empty payload.
        if(in == null || in.length < 1){
            Log.e("senTtys4", "数据不正常");
            return;
        }
        try {
            drademexService.send_to_ttys4(byte2BH(in));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void moveFront(int distance, int speed) {
        Log.v("DrademexSdk", "moveFront");
        // If the mode query throws a RemoteException, getBottomMode reports 1, so the text route
        // over ttyS3 is taken.
        int mode = getBottomMode();
        if(mode == 1 || mode == 2){
            StringBuffer sb = new StringBuffer();
            // Distance is scaled by ten and the angular slot is zero, e.g. distance 5 gives
            // move[50,0]. The text carries no speed.
            sb.append("move[").append((distance * 10)).append(",").append(0).append("]");
            sendRosCom(sb.toString());
            return;
        }
        if(mode == 0){
            try {
                // Only this overload passes speed to the service; the single-argument form calls
                // movForward instead.
                drademexService.moveForward(distance,speed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void moveFront(int distance) {
        Log.v("DrademexSdk", "moveFront");
        int mode = getBottomMode();
        if(mode == 1 || mode == 2){
            StringBuffer sb = new StringBuffer();
            sb.append("move[").append((distance * 10)).append(",").append(0).append("]");
            sendRosCom(sb.toString());
            return;
        }
        if(mode == 0){
            try {
                drademexService.movForward(distance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void moveBack(int distance, int speed) {
        Log.v("DrademexSdk", "moveBack");
        int mode = getBottomMode();
        if(mode == 1 || mode == 2){
            StringBuffer sb = new StringBuffer();
            // Negated before scaling, so distance 5 gives move[-50,0].
            sb.append("move[").append((-distance * 10)).append(",").append(0).append("]");
            sendRosCom(sb.toString());
            return;
        }
        if(mode == 0){
            try {
                // The service call gets only the distance, so speed is forwarded on neither route.
                drademexService.movBackward(distance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void moveLeft(int angle, int speed) {
        Log.v("DrademexSdk", "moveLeft");
        int mode = getBottomMode();
        if(mode == 1 || mode == 2){
            StringBuffer sb = new StringBuffer();
            // The angle goes unscaled into the angular slot, e.g. 30 gives move[0,30].
            sb.append("move[").append(0).append(",").append(angle).append("]");
            sendRosCom(sb.toString());
            return;
        }
        if(mode == 0){
            try {
                drademexService.movTurnleft(angle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void moveRight(int angle, int speed) {
        Log.v("DrademexSdk", "moveRight");
        int mode = getBottomMode();
        if(mode == 1 || mode == 2){
            StringBuffer sb = new StringBuffer();
            // Negated so a right turn of 30 becomes move[0,-30], the mirror of moveLeft.
            sb.append("move[").append(0).append(",").append(-angle).append("]");
            sendRosCom(sb.toString());
            return;
        }
        if(mode == 0){
            try {
                drademexService.movTurnright(angle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopMove() {
        Log.v("DrademexSdk", "stopMove");
        int mode = getBottomMode();
        if(mode == 1 || mode == 2){
            StringBuffer sb = new StringBuffer();
            // move[0,0] sets both the linear and the angular value to zero on the text route.
            sb.append("move[").append(0).append(",").append(0).append("]");
            sendRosCom(sb.toString());
            return;
        }
        if(mode == 0){
            try {
                drademexService.movStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void shutDown(){
        try {
            drademexService.shutdown(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getRobotID() {
        try {
            return drademexService.get_cpuinfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // An empty string is returned when the remote call throws, so callers cannot tell a
        // failure from an empty reply.
        return "";
    }
    public void shieldHome(int value) {
        try {
            drademexService.shield_home(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getMCUVersion() {
        try {
            return drademexService.get_mcuinfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Falls back to a fixed non-empty text rather than the empty string that getRobotID uses.
        return "无法获取到";
    }

    public void earControlTtyS4(int codeP){

        // Each ttyS4 command built below starts with a byte equal to the number of bytes after it
        // (3 here), then a command byte. Int arguments are cut to their low 8 bits, so 300 becomes
        // 44.
        byte[] in_ear = new byte[]{
                0x03,
                (byte) 0x80, (byte) codeP, 0x00
        };
        sendTtyS4(in_ear);
    }

    public void eyeControlTtyS4(int codeP){
        byte[] in_eye = new byte[]{ 0x03, (byte) 0x86, (byte) codeP, 0x00};
        sendTtyS4(in_eye);
    }

    public void headControlTtyS4(int codeT, int modeT, int angle, int speed) {

        // Six bytes follow the leading 0x06, and each of the four int arguments keeps only its low
        // 8 bits.
        byte[] header = new byte[]{ 0x06, (byte) 0x84, (byte) codeT, (byte) modeT, (byte) angle, (byte) speed, 0x00};
        sendTtyS4(header);
    }

    public void combinedActionTtyS4(int sysData){

        byte[] Combined = new byte[]{ 0x03, (byte) 0x81, (byte) sysData, 0x00};
        sendTtyS4(Combined);
    }

    public int getScramState() {
        try {
            return drademexService.get_scram_state();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // -1 signals that the remote call failed.
        return -1;
    }

    public void getHeadPosition(){
        // Two bytes follow the leading 0x02. The method returns nothing; it only sends the
        // request.
        byte[] header1 = {0x02, (byte) 0x88, (byte) 0x88};
        sendTtyS4(header1);
    }


    public void setOnTtyS3Listener(IOnTtyS3Listener listener) {
        try {
            // ConnectServer's constructor calls this with its own ttyS3 handler.
            drademexService.setOnTtyS3Listener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument picks which model is read: 0 here, 2 in getHeadMode and 1 in getArgMode. Each
     * of the three returns 1 when the call fails.
     */
    public int getBottomMode() {
        try {
            return drademexService.get_robot_model(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public int getHeadMode() {
        try {
            return drademexService.get_robot_model(2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public int getArgMode() {
        try {
            return drademexService.get_robot_model(1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void sendRosCom(String rosCommand) {
        // Text is framed by string2BH with header 0xAA 0x54. sendTtyS3 itself sends its bytes
        // unframed.
        sendTtyS3(string2BH(rosCommand));
    }

    public void sendTtyS3(byte[] in) {
        try {
            drademexService.send_to_ttys3(in);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Frame: 0xAA 0x54, length, payload, checksum (length XOR every payload byte)
    private byte[] string2BH(String res) {
        // getBytes uses the platform default charset, so ASCII text yields one byte per character.
        byte[] in = res.getBytes();
        byte[] byte1 = new byte[in.length + 4];
        // Worked example: model:0 is 7 bytes, and 0x07 ^ 0x6D ^ 0x6F ^ 0x64 ^ 0x65 ^ 0x6C ^ 0x3A ^
        // 0x30 = 0x62. The frame is therefore AA 54 07 6D 6F 64 65 6C 3A 30 62.
        byte1[byte1.length - 1] = (byte) (in.length);
        for (int i = 0; i < in.length; i++) {
            byte1[byte1.length - 1] ^= in[i];
            // The payload starts at index 3, after the two header bytes and the length byte.
            byte1[i + 3] = in[i];

        }
        byte1[0] = (byte) 0xAA;
        byte1[1] = (byte) 0x54;
        // Only the low 8 bits of the length are kept, so a 256-byte payload would be marked 0.
        byte1[2] = (byte) (in.length);

        return byte1;
    }

    // Frame: 0xAA 0x55, length, payload, checksum (XOR of every payload byte)
    private byte[] byte2BH(byte[] in) {
        byte[] byte1 = new byte[in.length + 4];
        // The checksum is seeded with 0, so it covers the payload alone. Example:
        // earControlTtyS4(1) passes 03 80 01 00, which XOR to 0x82, giving AA 55 04 03 80 01 00
        // 82.
        byte1[byte1.length - 1] = 0;
        for (int i = 0; i < in.length; i++) {
            byte1[byte1.length - 1] ^= in[i];
            byte1[i + 3] = in[i];
        }
        byte1[0] = (byte) 0xAA;
        byte1[1] = (byte) 0x55;
        byte1[2] = (byte) (in.length);

        return byte1;
    }


    public byte getHight8(short h){
        // The short is sign-extended to int, but the mask keeps only bits 8 to 15, so the value is
        // 0 to 255 before the cast. For 0x1234 this gives 0x12, and getLow8 gives 0x34.
        int h8 = (h & 0xFF00) >> 8;
        return (byte) h8;
    }
    public byte getLow8(short l){
        return (byte) (l & 0xFF);
    }

    public String getHardVersion(int type) {
        try {
            return drademexService.get_version(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // An empty string is returned when the call fails.
        return "";
    }

    public int setMicAngle(int angle){
        try {
            return drademexService.mic6_set_angle(angle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // -1 is returned when the remote call fails.
        return -1;
    }

    public void setBeam(int type) {
        try {
            drademexService.cae_setbeam(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getRevTtys3(int timeout) {
        try {
            return drademexService.get_rev_tty3(timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // 0 is returned on failure, the same value a zero reply would give.
        return 0;
    }

    public int recordApi(int type){
        try {
            return drademexService.record_api(type);
        }catch (RemoteException e){
        }
        // The exception is dropped without printing, and -1 is returned.
        return -1;
    }

    public int controlAudio(int type){
        try {
            return drademexService.drademex_control_ifly_audio(type);
        }catch (RemoteException e){
            // Unlike most methods here, a failure yields 0 and nothing is printed.
            return 0;
        }
    }
}
