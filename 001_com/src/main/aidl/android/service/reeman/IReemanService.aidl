package android.service.reeman;

import android.service.reeman.IOnTtyS3Listener;

interface IReemanService {
    void send_to_ttys4(in byte[] data);
    void moveForward(int distance, int speed);
    void movForward(int distance);
    void movBackward(int distance);
    void movTurnleft(int angle);
    void movTurnright(int angle);
    void movStop();
    void shutdown(String reason);
    String get_cpuinfo();
    void shield_home(int value);
    String get_mcuinfo();
    int get_scram_state();
    void setOnTtyS3Listener(IOnTtyS3Listener listener);
    int get_robot_model(int type);
    void send_to_ttys3(in byte[] data);
    String get_version(int type);
    int mic6_set_angle(int angle);
    void cae_setbeam(int type);
    int get_rev_tty3(int timeout);
    int record_api(int type);
    int drademex_control_ifly_audio(int type);
}
