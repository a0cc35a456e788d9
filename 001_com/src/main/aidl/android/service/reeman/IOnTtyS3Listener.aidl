package android.service.reeman;

interface IOnTtyS3Listener {
    void onTtyS3(String ttys3);
}
