/*
 * Declares static native entry points backed by the jni_Servant library. The static block loads
 * that library when the class is first initialized, before any native method runs.
 */
package com.drademex.nerves;



public class ServantJni {
    static{
        System.loadLibrary("jni_Servant");
    }

    protected native static int execCMD(String cmd);

    public native static int getProcessNameByPid(StringBuffer processname, int pid);

    protected static native int execOpen(String cmd, String actionType);

    protected static native int execRead(int id, StringBuffer readBuff);

    protected static native int execWrite(int id, String writeData);

    protected static native int execClose(int id);
}
