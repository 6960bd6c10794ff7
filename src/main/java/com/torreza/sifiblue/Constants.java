/*
 * Holds the intent action and extra names that the service dispatches on, plus mutable static
 * flags that BackgroundService and other classes share within one process.
 */
package com.torreza.sifiblue;

public class Constants {
    static final String INTENT_LIGNT_SLIPETIME = "lignt_slipetime";
    static final String INTENT_LIGNT_SLIPETIME_TIME = "lignt_slipetime_time";
    static final String INTENT_LIGNT_DELAY = "lignt_delay";
    static final String INTENT_LIGNT_DELAY_TIME = "lignt_delay_time";
    static boolean LIGHT_ENABLE = true;
    final static int EVENT_LIGHT_ON = 1;
    public static boolean LIGHT_BUTTON = false;
    static final String INTENT_LIGNT_ON_LINSHI = "intent_lignt_on_linshi";
    static final String INTENT_LIGNT_OFF_LINSHI = "intent_lignt_off_linshi";
    static final String INTENT_LIGNT_ON = "lignt_on";
    static final String INTENT_LIGNT_OFF = "lignt_off";
    static boolean LIGHT = false;
    static final String INTENT_LIGNT_CLOSE_APP = "lignt_close_app";
    static final String INTENT_LIGNT_RESET = "intent_lignt_reset";
    /**
     * Stays 0 until an INTENT_LIGNT_SLIPETIME intent stores its extra, whose own default is also
     * 0.
     */
    static int LIGHT_SLIPETIME;
}
