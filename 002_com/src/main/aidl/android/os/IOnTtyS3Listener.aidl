package android.os;

interface IOnTtyS3Listener {
    void onTtyS3(String result);
}
