/*
 * Package-private callbacks for connect and disconnect, each given an integer id.
 */
package com.teldalix.impl;

interface IRscServiceConnection {

    void onServiceConnected(int id);

    void onServiceDisconnected(int id);


}
