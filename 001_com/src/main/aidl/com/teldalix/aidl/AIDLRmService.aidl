package com.teldalix.aidl;

import com.teldalix.aidl.OnPrintListener;

interface AIDLRmService {
    void onPrint(String text, int size, OnPrintListener listener);
}
