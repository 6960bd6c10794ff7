package com.torreza.sifiblue;

import android.content.Intent;

/**
 * The strobe. While count is a level 1..10 it sends the service temporary off and on intents,
 * pausing 1000 / level ms after each; 11 (stopped) or 0 (steady light) ends it. It sends intents
 * rather than calling the service, as toasts and the camera belong to the service's main thread.
 */
public class ServiceRunnable implements Runnable {
    volatile int count;
    volatile boolean closeApp;

    @Override
    public void run() {
        int level;
        try {
            while ((level = count) >= 1 && level <= 10) {
                send(Constants.INTENT_LIGNT_OFF_LINSHI);
                Thread.sleep(1000 / level);
                send(Constants.INTENT_LIGNT_ON_LINSHI);
                Thread.sleep(1000 / level);
            }
        } catch (InterruptedException e) {
            // shutdownNow() of the service's executor ends the strobe.
        }
    }

    private void send(String action) {
        Intent intent = new Intent(MyApplication.context, BackgroundService.class);
        intent.setAction(action);
        MyApplication.context.startService(intent);
    }
}
