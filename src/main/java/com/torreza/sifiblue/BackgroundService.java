/*
 * Runs the torch as a foreground service driven by intent actions: onStartCommand dispatches each
 * action to turning the light on or off through FlashLightUtils, to a countdown run on a
 * single-thread executor, or to a Timer that later shuts the app down. Results go out as
 * MessageEvent posts on the default EventBus and through the static flags in Constants.
 * mServiceRunnable is shared state: its count and closeApp fields are set here before it runs, and
 * closeApp gates later setLightOn calls.
 */
package com.torreza.sifiblue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.torreza.sifiblue.util.FlashLightUtils;
import com.torreza.sifiblue.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import static com.torreza.sifiblue.Constants.*;

public class BackgroundService extends Service {
    public static final int NOTIFICATION_ID = 17;
    private String[] delay_time;
    private ExecutorService executorService;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private ServiceRunnable mServiceRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceRunnable = new ServiceRunnable();
        // Above API 18 a second service is started. It takes the same notification ID in the
        // foreground and, 100 ms later, drops it and cancels that notification.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(NOTIFICATION_ID, new Notification());
            startService(new Intent(this, InnerService.class));
        } else {
            startForeground(NOTIFICATION_ID, new Notification());
        }
        // Each entry must parse as a long, because INTENT_LIGNT_DELAY passes it to Long.parseLong
        // as a timer delay in milliseconds.
        delay_time = getResources().getStringArray(R.array.string_array_delay_time);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents or actions return before the executor is created, so the branches below can
        // assume both are present.
        if (intent == null) return super.onStartCommand(null, flags, startId);
        if (intent.getAction() == null) return super.onStartCommand(intent, flags, startId);
        if (executorService == null) {
            // With one worker thread, runnable submissions queue and run one after another, never
            // in parallel.
            executorService = Executors.newFixedThreadPool(1);
        }
        if (intent.getAction().equals(INTENT_LIGNT_RESET)) {
            FlashLightUtils.getInstance(this).resetCamera();
        }
        if (intent.getAction().equals(INTENT_LIGNT_ON)) {
            LIGHT = true;
            mServiceRunnable.count = LIGHT_SLIPETIME;
            mServiceRunnable.closeApp = false;
            executorService.execute(mServiceRunnable);
            setLightOn();
        } else if (intent.getAction().equals(INTENT_LIGNT_OFF)) {
            LIGHT = false;
            // 11 is the same value that checkState and stopTimer write when the light stops.
            mServiceRunnable.count = 11;
            mServiceRunnable.closeApp = true;
            setLightOff();
        }
        if (intent.getAction().equals(INTENT_LIGNT_ON_LINSHI)) {
            setLightOn();
        } else if (intent.getAction().equals(INTENT_LIGNT_OFF_LINSHI)) {
            setLightOff();
        } else if (intent.getAction().equals(INTENT_LIGNT_SLIPETIME)) {
            LIGHT_SLIPETIME = intent.getIntExtra(INTENT_LIGNT_SLIPETIME_TIME, 0);
            mServiceRunnable.count = LIGHT_SLIPETIME;
            executorService.execute(mServiceRunnable);
        } else if (intent.getAction().equals(INTENT_LIGNT_DELAY)) {
            // Index 4 is used when the extra is missing; an index outside delay_time throws.
            final int delay_time_index = intent.getIntExtra(INTENT_LIGNT_DELAY_TIME, 4);
            startTimer(Long.parseLong(delay_time[delay_time_index]));
        } else if (intent.getAction().equals(INTENT_LIGNT_CLOSE_APP)) {
            mServiceRunnable.closeApp = true;
            FlashLightUtils.getInstance(this).release();
            // onDestroy nulls the runnable and interrupts the executor before the process exits.
            onDestroy();
            stopSelf();
            System.exit(0);
        }
        return START_STICKY;
    }

    private void setLightOn() {
        // Once an off request, a close or a timer expiry sets closeApp, temporary on requests do
        // nothing until INTENT_LIGNT_ON clears it.
        if (mServiceRunnable != null && mServiceRunnable.closeApp) {
            return;
        }
        // On failure on() runs a second time; its success lights the torch, else its result
        // picks the toast.
        int state = FlashLightUtils.getInstance(this).on();
        if (state != 1) {
            state = FlashLightUtils.getInstance(this).on();
        }
        if (state == 1) {
            LogUtils.i("light on");
            sendControlResult(EVENT_LIGHT_ON, 0, true);
        } else {
            checkState(state);
        }
    }

    private void setLightOff() {
        // With LIGHT_ENABLE false the camera is not touched: the user sees the camera error and
        // listeners are told the light is off.
        if (!LIGHT_ENABLE) {
            mServiceRunnable.count = 11;
            showShortToast(R.string.toast_camera_error);
            sendControlResult(EVENT_LIGHT_ON, 0, false);
            return;
        }
        int state = FlashLightUtils.getInstance(this).off();
        if (state != 1) {
            state = FlashLightUtils.getInstance(this).off();
        }
        if (state == 1) {
            LogUtils.i("light off");
            sendControlResult(EVENT_LIGHT_ON, 0, false);
        } else {
            checkState(state);
        }
    }

    private void showShortToast(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class InnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(NOTIFICATION_ID, new Notification());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                    NotificationManager mNotificationManager = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(NOTIFICATION_ID);
                    stopSelf();
                }
            }, 100);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceRunnable = null;
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

    /**
     * Every failure resets the runnable count and LIGHT. Codes other than 0, 2 and 3 get this
     * reset but no toast.
     */
    private void checkState(int state) {
        mServiceRunnable.count = 11;
        LIGHT = false;
        switch (state) {
            case 0:
                showShortToast(R.string.toast_camera_error);
                LogUtils.i("Flash light in used.");
                break;
            case 3:
                showShortToast(R.string.toast_noflash);
                LogUtils.i("Phone not support flashLight.");
                break;
            case 2:
                showShortToast(R.string.toast_noperm);
                LogUtils.i("Flash light no permission.");
                break;
        }
    }

    private void sendControlResult(int type, int resid, boolean flag) {
        // LIGHT_BUTTON is written before the post, so a subscriber that reads it sees the same
        // flag as the event.
        LIGHT_BUTTON = flag;
        EventBus.getDefault().post(new MessageEvent(type, resid, flag));
    }

    private void startTimer(long time) {
        // A cancelled Timer cannot be scheduled again, so any pending delay is discarded and a
        // fresh Timer and task are built. A new delay request therefore replaces the old one
        // rather than adding a second.
        stopTimerOnly();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    stopTimer();
                }
            };
        }
        mTimer.schedule(mTimerTask, time);
    }

    /**
     * Runs on the Timer thread when the delay ends. Instead of closing here, it sends
     * INTENT_LIGNT_CLOSE_APP to this service, so the shutdown path in onStartCommand runs on the
     * service's main thread.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mServiceRunnable.count = 11;
            mServiceRunnable.closeApp = true;
            // Cancelling from inside its own task is allowed: the running task finishes and
            // nothing further is scheduled.
            mTimer.cancel();
            mTimer = null;
            Intent mServiceIntent = new Intent(MyApplication.context, BackgroundService.class);
            mServiceIntent.setAction(INTENT_LIGNT_CLOSE_APP);
            MyApplication.context.startService(mServiceIntent);
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void stopTimerOnly() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
}
