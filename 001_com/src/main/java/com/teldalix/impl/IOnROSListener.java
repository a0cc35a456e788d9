/*
 * Callback type through which ConnectServer hands on text reported from ttyS3.
 */
package com.teldalix.impl;

public interface IOnROSListener {
    void onResult(String ttys3);

}
