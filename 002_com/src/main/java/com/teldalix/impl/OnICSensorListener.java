/*
 * Single-method callback interface that hands an ICInfo object to its implementer.
 */
package com.teldalix.impl;

public interface OnICSensorListener {
	public void onScan(ICInfo IcInfo);
}
