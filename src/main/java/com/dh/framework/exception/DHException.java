package com.dh.framework.exception;

import com.dh.logsdk.log.Log;

public class DHException extends Exception {
    public DHException(Throwable cause) {
        super(cause);
    }

    /** Logs the cause with its stack trace. */
    public void log() {
        Log.e("DHException", android.util.Log.getStackTraceString(getCause()));
    }
}
