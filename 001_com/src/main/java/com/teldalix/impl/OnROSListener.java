/*
 * onResult does nothing here, so receivers passed to ConnectServer override it.
 */
package com.teldalix.impl;

public class OnROSListener implements IOnROSListener {
    @Override
    public void onResult(String ttys3) {
    }
}
