/*
 * Single-method callback interface whose onWake receives an angle and an index.
 */
package com.teldalix.impl;

public interface WakeListenerImpl {
	public void onWake(int angle,int index);
}
