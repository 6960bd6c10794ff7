/*
 * Drives BackgroundService under Robolectric and checks the torch, the MessageEvents and toasts it
 * produces, the strobe and delayed-close intents, and its shutdown. The TestCamera shadow replaces
 * the camera's open, setParameters and release and records the last flash mode, so tests read the
 * torch state from TestCamera.flashMode. Each test first resets the static Constants flags,
 * registers for MessageEvents on the default EventBus and builds a fresh service. Intents the
 * service starts itself are only recorded, not run, so tests fetch them with awaitStarted and hand
 * them back through send.
 */
package com.torreza.sifiblue;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.torreza.sifiblue.util.FlashLightUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static com.torreza.sifiblue.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundServiceTest.TestCamera.class)
public class BackgroundServiceTest {

    /** The phone's camera: keeps the flash mode it was given, dark once released; can be in use. */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * Set by a test to make open() fail as if another app held the camera; FlashLightUtils
         * catches the RuntimeException and answers 0, which the service shows as the camera-error
         * toast.
         */
        static boolean inUse;
        /**
         * Last flash mode given to setParameters, or null when none has been set or the camera was
         * released.
         */
        static String flashMode;

        @Implementation
        protected static Camera open() {
            if (inUse) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(0);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            super.setParameters(parameters);
            flashMode = parameters.getFlashMode();
        }

        @Implementation
        protected void release() {
            super.release();
            // Clearing the mode here is what lets tests tell a released camera from one left in
            // torch or off mode.
            flashMode = null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MessageEvent the bus delivered during the test, oldest first; assertLastEvent reads
     * the end.
     */
    private final List<MessageEvent> events = new ArrayList<>();
    private ServiceController<BackgroundService> controller;

    @Before
    public void setUp() {
        // These Constants fields are static and shared with the service, so each test resets them:
        // light off, button off, light enabled, no strobe level.
        LIGHT = false;
        LIGHT_BUTTON = false;
        LIGHT_ENABLE = true;
        LIGHT_SLIPETIME = 0;
        // TestCamera state is static too and would otherwise carry over from the previous test.
        TestCamera.inUse = false;
        TestCamera.flashMode = null;
        // Grant the flash feature and CAMERA permission so the torch works unless a test takes
        // them away.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registered before the service is created so that no event posted from onCreate is
        // missed.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildService(BackgroundService.class).create();
    }

    @After
    public void tearDown() {
        // Unregistered so the default bus stops delivering to this finished test instance.
        EventBus.getDefault().unregister(this);
        controller.destroy();
        // FlashLightUtils is a singleton that keeps its camera between tests, so the camera is
        // released here as well.
        FlashLightUtils.getInstance(app).release();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event);
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void send(Intent intent) {
        // Every command is given flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The next intent with an action that the app started, within the given time. */
    private Intent awaitStarted(long millis) throws InterruptedException {
        // Polls every 10 ms until the deadline; started intents without an action are consumed and
        // skipped, so only action intents count.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) Thread.sleep(10);
            else if (next.getAction() != null) return next;
        }
        // null means nothing with an action came within the time.
        return null;
    }

    private void assertLastEvent(boolean flag) {
        MessageEvent event = events.get(events.size() - 1);
        assertEquals(EVENT_LIGHT_ON, event.type);
        assertEquals(flag, event.flag);
        // LIGHT_BUTTON must mirror the reported flag.
        assertEquals(flag, LIGHT_BUTTON);
    }

    private void assertToast(int text) {
        // Compares with the latest toast only, so earlier toasts in the same test are not checked.
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startGoesForegroundAndInnerServiceClearsTheNotification() {
        // Creating the service must already have put it in the foreground and started
        // InnerService, which uses the same notification id.
        assertEquals(17, shadowOf(controller.get()).getLastForegroundNotificationId());
        Intent inner = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.InnerService.class.getName(), inner.getComponent().getClassName());
        BackgroundService.InnerService innerService =
                Robolectric.buildService(BackgroundService.InnerService.class, inner).create().get();
        assertEquals(17, shadowOf(innerService).getLastForegroundNotificationId());
        // Advances the main looper by 100 ms so that what the inner service posted within that
        // window runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(innerService).isForegroundStopped());
        assertTrue(shadowOf(innerService).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(17));
    }

    @Test
    public void intentsWithoutActionReturnAtOnce() {
        BackgroundService service = controller.get();
        // Called directly, bypassing the controller, to pass a null intent as well as one with no
        // action; neither may post an event.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(), 0, 2);
        assertTrue(events.isEmpty());
    }

    @Test
    public void lightOnAndOffSwitchTheTorchAndTemporaryOnIsRefusedAfterOff() {
        send(INTENT_LIGNT_ON);
        assertEquals(FLASH_MODE_TORCH, TestCamera.flashMode);
        assertLastEvent(true);
        send(INTENT_LIGNT_OFF);
        assertEquals(FLASH_MODE_OFF, TestCamera.flashMode);
        assertLastEvent(false);
        // After an explicit off, a temporary on must neither light the torch nor post an event, so
        // the count stays at the two from on and off.
        send(INTENT_LIGNT_ON_LINSHI);
        assertEquals(FLASH_MODE_OFF, TestCamera.flashMode);
        assertEquals(2, events.size());
        send(INTENT_LIGNT_ON);
        assertEquals(FLASH_MODE_TORCH, TestCamera.flashMode);
        assertLastEvent(true);
    }

    @Test
    public void eachFailureShowsItsToastAndPostsNothing() {
        // The failures are checked in order: camera in use gives the camera-error toast; with the
        // camera free but permission denied, the permission toast; then, with permission still
        // denied, removing the flash feature gives the no-flash toast, because FlashLightUtils
        // checks the feature before the permission.
        TestCamera.inUse = true;
        send(INTENT_LIGNT_ON);
        assertToast(R.string.toast_camera_error);
        assertFalse(LIGHT);
        TestCamera.inUse = false;
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        send(INTENT_LIGNT_ON);
        assertToast(R.string.toast_noperm);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        send(INTENT_LIGNT_OFF);
        assertToast(R.string.toast_noflash);
        // No failure may post an event or leave the camera with a flash mode.
        assertTrue(events.isEmpty());
        assertNull(TestCamera.flashMode);
    }

    @Test
    public void offWithTheLightDisabledLeavesTheCameraAndReportsOff() {
        send(INTENT_LIGNT_ON);
        // With the light disabled, off is expected to leave the torch lit, show the camera-error
        // toast and still report off.
        LIGHT_ENABLE = false;
        send(INTENT_LIGNT_OFF);
        assertEquals(FLASH_MODE_TORCH, TestCamera.flashMode);
        assertToast(R.string.toast_camera_error);
        assertLastEvent(false);
    }

    @Test
    public void strobeSendsTemporaryOffAndOnUntilLightOff() throws Exception {
        send(INTENT_LIGNT_ON);
        // Level 10 makes the strobe pause 1000 / 10 = 100 ms after each intent, so its first
        // temporary off comes well within the one-second wait.
        send(new Intent(INTENT_LIGNT_SLIPETIME).putExtra(INTENT_LIGNT_SLIPETIME_TIME, 10));
        assertEquals(10, LIGHT_SLIPETIME);
        Intent off = awaitStarted(1000);
        assertEquals(INTENT_LIGNT_OFF_LINSHI, off.getAction());
        // The strobe's intents are only recorded by Robolectric, so the test delivers each one
        // back to the service itself.
        send(off);
        assertEquals(FLASH_MODE_OFF, TestCamera.flashMode);
        // A temporary off darkens the torch but leaves LIGHT set.
        assertTrue(LIGHT);
        Intent on = awaitStarted(1000);
        assertEquals(INTENT_LIGNT_ON_LINSHI, on.getAction());
        send(on);
        assertEquals(FLASH_MODE_TORCH, TestCamera.flashMode);
        send(INTENT_LIGNT_OFF);
        // 300 ms covers a whole off and on cycle at level 10, two pauses of 100 ms, so any intent
        // the strobe was still about to send has gone out before the list is cleared; none may
        // follow in the next 300 ms.
        Thread.sleep(300);
        shadowOf(app).clearStartedServices();
        assertNull(awaitStarted(300));
    }

    @Test
    public void delayClosesTheAppThroughAnIntent() throws Exception {
        // Delay index 0 must lead to a close-app intent within four seconds.
        send(new Intent(INTENT_LIGNT_DELAY).putExtra(INTENT_LIGNT_DELAY_TIME, 0));
        assertEquals(INTENT_LIGNT_CLOSE_APP, awaitStarted(4000).getAction());
    }

    @Test
    public void aNewDelayReplacesTheEarlierOne() throws Exception {
        send(new Intent(INTENT_LIGNT_DELAY).putExtra(INTENT_LIGNT_DELAY_TIME, 0));
        send(new Intent(INTENT_LIGNT_DELAY).putExtra(INTENT_LIGNT_DELAY_TIME, 1));
        // After the second request, index 1, no intent with an action may come within 3.5 seconds,
        // although index 0 alone brings the close-app intent within four.
        assertNull(awaitStarted(3500));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aDelayIndexOutOfRangeThrows() {
        // The delay extra is used as an index, and 99 lies outside its range.
        send(new Intent(INTENT_LIGNT_DELAY).putExtra(INTENT_LIGNT_DELAY_TIME, 99));
    }

    @Test
    public void resetLetsTheCameraGoAndTheNextOnOpensItAgain() {
        send(INTENT_LIGNT_ON);
        send(INTENT_LIGNT_RESET);
        // Reset releases the camera, so the mode goes back to null and the next on opens it again.
        assertNull(TestCamera.flashMode);
        send(INTENT_LIGNT_ON);
        assertEquals(FLASH_MODE_TORCH, TestCamera.flashMode);
    }

    @Test
    public void closeAppReleasesTheCameraStopsTheServiceAndExits() {
        send(INTENT_LIGNT_ON);
        RunApp.NoExit noExit = new RunApp.NoExit();
        // NoExit turns the service's System.exit into a SecurityException, which ends the command
        // and is caught here.
        System.setSecurityManager(noExit);
        try {
            send(INTENT_LIGNT_CLOSE_APP);
            fail("System.exit was not called");
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so no later code runs with exit blocked.
            System.setSecurityManager(null);
        }
        // Exit status 0 was requested, the camera was released and the service stopped itself
        // before exiting.
        assertEquals(Integer.valueOf(0), noExit.status);
        assertNull(TestCamera.flashMode);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
