package com.teldalix.aidl;

interface On3DPersonListener {
    void onResult(in int[] distances);
}
