package com.teldalix.aidl;

interface On3DSensorListener {
}
