package com.teldalix.aidl;

interface OnPrintListener {
}
