package com.raltemex.sholawathabibsyechoffline;

/**
 * Shared state of dashboard item taps. While locked, further taps are ignored, so that one tap
 * opens one activity.
 */
public class ClickState {
    /**
     * Set by the tap that is being handled; the handler clears it once the activity is launched.
     */
    public static boolean locked;
    /**
     * Taps received since the lock was last cleared, the ignored ones included.
     */
    public static int count;
}
