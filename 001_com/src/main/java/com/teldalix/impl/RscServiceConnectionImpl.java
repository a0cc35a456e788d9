/*
 * Logs each connect and disconnect callback at error level and ignores the id. ConnectServer calls
 * it when the ID service connects or disconnects.
 */
package com.teldalix.impl;

import android.util.Log;

public class RscServiceConnectionImpl implements IRscServiceConnection {

    private final String Tag = "DrademexSdk";

    @Override
    public void onServiceConnected(int type) {
        Log.e(Tag,"RscServiceConnectionImpl----onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(int type) {
        Log.e(Tag,"RscServiceConnectionImpl----onServiceDisconnected");
    }

}
