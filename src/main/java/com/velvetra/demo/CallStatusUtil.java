package com.velvetra.demo;

/**
 * Holds the current call status shared across the app
 */
public class CallStatusUtil {
    /**
     * Starts as NO_CALL; meant to hold one of the Constant call states.
     */
    private static int CALL_STATUS = Constant.NO_CALL;

    /**
     * Stores any int as given, with no check against the Constant call states.
     */
    public static void setCallStatus(int nextStatus) {
        CALL_STATUS = nextStatus;
    }

    public static int getCallStatus() {
        return CALL_STATUS;
    }
}
