package com.teldalix.impl;

/**
 * One IC card scan, handed to OnICSensorListener.
 */
public class ICInfo {
}
