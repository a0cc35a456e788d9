package android.os;

import android.os.IOnTtyS3Listener;

interface IReemanService {
    void execCommand(String cmd);
    void nativeSendcmdnew(in int[] command);
    void setVal(int value);
    void nativeSendcmd(int command, int codeP);
    void movForward(int speed);
    int moveForward(int speed, int time);
    void movBackward(int speed);
    void movTurnleft(int speed);
    void movTurnright(int speed);
    void movStop();
    void backlight_enable(int codeP);
    void shutdown(String reason);
    String get_cpuinfo();
    void shield_home(int codeP);
    void sleep_all(int codeP);
    void head_control(int command, int codeT, int codeP);
    void head_ctcmd(int command, int codeP);
    void left_hand(int codeP);
    void right_hand(int codeP);
    void headEarled(int codeP);
    int get_scram_state();
    int[] nativeHeadpos();
    void setOnTtyS3Listener(IOnTtyS3Listener listener);
    int get_robot_model();
    void send_to_ttys3(in byte[] command);
    void camera_switch(int codeP);
    int mic6_set_angle(int angle);
    String get_version(int codeP);
    void cae_setbeam(int codeP);
    int get_rev_tty3(int timeout);
    int get_remote_code_count(int countType, int codeP);
    int set_remote_code_count(int countType, int codeP, int value);
}
