/*
 * No-op WakeListenerImpl: its onWake ignores both the angle and the index it receives.
 */
package com.teldalix.impl;

public class OnWakeListener2 implements WakeListenerImpl{

	@Override
	public void onWake(int angle,int index) {
	}

}
