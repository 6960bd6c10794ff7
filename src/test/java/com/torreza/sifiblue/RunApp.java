/*
 * Each intent delivered, with its extras, each MessageEvent, each new toast and any exit status go
 * to standard output. Real time and the main looper move together in 10 ms steps, and the intents
 * the app started are fed back between steps, so delays and strobes play out. NoExit catches
 * System.exit, so the run stops at the exit and reports its status instead of ending the JVM.
 */
package com.torreza.sifiblue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric plays the phone and Android's part, creating BackgroundService and
 * handing it the actions of -Dactions (name or name:N, N the action's int extra) in order, then,
 * for a while after each, the intents that the app started itself. -Dflash=false and
 * -Dpermission=false take away the camera flash or the CAMERA permission.
 * mvn -q test -Dtest=RunApp -Dactions="lignt_on lignt_slipetime:5 lignt_off lignt_delay:0"
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** Turns System.exit into a SecurityException, keeping its status. */
    static class NoExit extends SecurityManager {
        /**
         * null until checkExit runs; deliver uses it to tell an exit from any other
         * SecurityException.
         */
        Integer status;

        /**
         * Left empty so every other check passes and only exit is blocked.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NoExit noExit = new NoExit();
    private ServiceController<BackgroundService> service;
    private int startId;

    @Subscribe
    public void onEvent(MessageEvent event) {
        System.out.println("event type=" + event.type + " flag=" + event.flag);
    }

    @Test
    public void run() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH,
                !"false".equals(System.getProperty("flash")));
        if (!"false".equals(System.getProperty("permission"))) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        EventBus.getDefault().register(this);
        // Installed before the service exists so an exit during any command is caught; removed in
        // finally.
        System.setSecurityManager(noExit);
        try {
            service = Robolectric.buildService(BackgroundService.class).create();
            // Lets the starts made in onCreate, such as InnerService's, be delivered before the
            // first action.
            runFor(200);
            // An unset or blank -Dactions yields one empty action, which is still delivered.
            for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
                // With name:N, parts is [name, N]; any name other than INTENT_LIGNT_DELAY gets N
                // under INTENT_LIGNT_SLIPETIME_TIME, and a non-numeric N makes parseInt throw.
                String[] parts = action.split(":");
                Intent intent = new Intent(app, BackgroundService.class).setAction(parts[0]);
                if (parts.length > 1) {
                    intent.putExtra(parts[0].equals(Constants.INTENT_LIGNT_DELAY)
                            ? Constants.INTENT_LIGNT_DELAY_TIME : Constants.INTENT_LIGNT_SLIPETIME_TIME,
                            Integer.parseInt(parts[1]));
                }
                // The run ends as soon as either the delivery or the wait after it sees the app
                // exit.
                if (!deliver(intent) || !runFor(4000)) return;
            }
        } finally {
            System.setSecurityManager(null);
            EventBus.getDefault().unregister(this);
        }
    }

    /** Lets the app run for the given time, delivering what it starts; false once it has exited. */
    private boolean runFor(long millis) throws InterruptedException {
        // Each 10 ms of wall time also advances the main looper by 10 ms, so posted delays keep in
        // step with background threads.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            // Drains everything started so far; an exit during any of them ends the wait.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (!deliver(next)) return false;
            }
        }
        return true;
    }

    private boolean deliver(Intent intent) {
        // InnerService intents are created as a service of their own rather than given to
        // BackgroundService as a command.
        if (intent.getComponent().getClassName().equals(BackgroundService.InnerService.class.getName())) {
            System.out.println("start InnerService");
            Robolectric.buildService(BackgroundService.InnerService.class, intent).create();
            return true;
        }
        System.out.println("intent " + intent.getAction()
                + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        // Toast count before the command, so only a toast it shows gets printed.
        int toasts = ShadowToast.shownToastCount();
        try {
            // startId rises by one per delivered command.
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (SecurityException e) {
            // Any SecurityException not caused by an exit is rethrown.
            if (noExit.status == null) throw e;
            System.out.println("System.exit(" + noExit.status + ")");
            return false;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        return true;
    }
}
