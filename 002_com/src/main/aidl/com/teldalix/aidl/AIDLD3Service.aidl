package com.teldalix.aidl;

import com.teldalix.aidl.On3DPersonListener;
import com.teldalix.aidl.On3DSensorListener;

interface AIDLD3Service {
    void register3DPersonListener(On3DPersonListener listener);
    void register3DSensorListener(On3DSensorListener listener);
}
