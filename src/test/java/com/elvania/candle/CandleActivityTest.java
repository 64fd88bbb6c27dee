/*
 * Drives CandleActivity through Robolectric to check that launching turns the camera torch on,
 * that taps toggle it, and that each lifecycle step opens or releases the camera. Every open of
 * camera 0 shares one Camera.Parameters, so a test sets the supported flash modes before or during
 * the activity's life and then reads the flash mode back through params(). Tests that set no modes
 * cover the torchless path, which shows the no_torch toast. The nested shadows, switched on per
 * test with @Config, make opening or attaching a preview fail so the camera_fail and no_camera
 * toasts can be checked.
 */
package com.elvania.candle;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CandleActivityTest {
    /** A camera that fails to open. */
    @Implements(Camera.class)
    public static class ShadowBrokenCamera extends ShadowCamera {
        /**
         * Every open throws, so the activity never gets a camera; the test expects the camera_fail
         * toast at launch.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }

        /**
         * Delegates to open() so both open overloads fail, whichever one the activity calls.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            return open();
        }
    }

    /** A camera whose preview display cannot be attached to a surface. */
    @Implements(Camera.class)
    public static class ShadowDisplaylessCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void setPreviewDisplay(SurfaceHolder holder) {
            // A null holder passes quietly, so only attaching a real surface fails.
            if (holder != null) {
                ShadowDisplaylessCamera.<RuntimeException>raise(new IOException("surface gone"));
            }
        }

        /**
         * The cast to E is unchecked and erased, so the checked IOException leaves unchanged while
         * the compiler treats it as the RuntimeException named at the call site, and no throws
         * clause is needed.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }
    }

    /** Every open of camera 0 shares these parameters, so they can be set before launch. */
    private static Camera.Parameters params() {
        // Under ShadowBrokenCamera this open would throw, so the test that uses that shadow never
        // calls params().
        return Camera.open().getParameters();
    }

    private ActivityController<CandleActivity> launchWithTorch() {
        // Torch support must be in the shared parameters before setup(), because the activity
        // checks it when it opens the camera at launch; without it the no_torch path runs.
        shadowOf(params()).setSupportedFlashModes(FLASH_MODE_OFF, FLASH_MODE_TORCH);
        return Robolectric.buildActivity(CandleActivity.class).setup();
    }

    private static Camera camera(ActivityController<CandleActivity> controller) {
        // Reads the activity's private field named camera by reflection, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getField(controller.get(), "camera");
    }

    private static int buttonImage(CandleActivity activity) {
        // Gives the drawable resource the button background was loaded from, which is compared
        // with R.drawable.on or R.drawable.off.
        return shadowOf(activity.findViewById(R.id.button).getBackground()).getCreatedFromResId();
    }

    private static boolean wakeLockHeld() {
        // Only the newest wake lock is checked, so the activity's current lock must be the last
        // one created.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void launchOpensCameraAndTurnsTorchOn() {
        ActivityController<CandleActivity> controller = launchWithTorch();
        CandleActivity activity = controller.get();

        assertTrue(activity.findViewById(R.id.surfaceview) instanceof SurfaceView);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(camera(controller)).isPreviewing());
        assertEquals(FLASH_MODE_TORCH, params().getFlashMode());
        assertEquals(R.drawable.on, buttonImage(activity));
        assertTrue(wakeLockHeld());
    }

    @Test
    public void tapsToggleTheLight() {
        CandleActivity activity = launchWithTorch().get();
        View button = activity.findViewById(R.id.button);

        // Launch left the torch on, so the first tap turns it off and releases the wake lock, and
        // the second tap restores both.
        button.performClick();
        assertEquals(FLASH_MODE_OFF, params().getFlashMode());
        assertEquals(R.drawable.off, buttonImage(activity));
        assertFalse(wakeLockHeld());

        button.performClick();
        assertEquals(FLASH_MODE_TORCH, params().getFlashMode());
        assertEquals(R.drawable.on, buttonImage(activity));
        assertTrue(wakeLockHeld());
    }

    @Test
    public void leavingAndComingBackReopensCameraAndClearsError() {
        ActivityController<CandleActivity> controller =
                Robolectric.buildActivity(CandleActivity.class).setup();
        // No flash modes were set before launch, so the first camera lacks torch support and the
        // no_torch toast appears.
        assertEquals(controller.get().getString(R.string.no_torch), ShadowToast.getTextOfLatestToast());
        Camera first = camera(controller);

        // Torch support is added mid-life; because the parameters are shared, the camera reopened
        // after resume sees it and turns the torch on.
        shadowOf(params()).setSupportedFlashModes(FLASH_MODE_OFF, FLASH_MODE_TORCH);
        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(first).isPreviewing());

        controller.start().resume();
        Camera second = camera(controller);
        assertNotSame(first, second);
        assertTrue(shadowOf(second).isPreviewing());
        assertEquals(FLASH_MODE_TORCH, params().getFlashMode());

        // Pause alone, without stop, must turn the torch off, and resume must turn it back on.
        controller.pause();
        assertEquals(FLASH_MODE_OFF, params().getFlashMode());
        controller.resume();
        assertEquals(FLASH_MODE_TORCH, params().getFlashMode());
    }

    @Test
    public void destroyTurnsOffAndReleasesCamera() {
        ActivityController<CandleActivity> controller = launchWithTorch();
        Camera camera = camera(controller);

        controller.destroy();
        assertEquals(FLASH_MODE_OFF, params().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(wakeLockHeld());
    }

    @Test
    public void surfaceCreatedAttachesPreviewDisplay() {
        ActivityController<CandleActivity> controller = launchWithTorch();
        SurfaceHolder holder = surfaceCreated(controller.get());

        assertSame(holder, shadowOf(camera(controller)).getPreviewDisplay());
    }

    @Test
    @Config(shadows = ShadowDisplaylessCamera.class)
    public void surfaceThatCannotShowPreviewShowsCameraFail() {
        CandleActivity activity = launchWithTorch().get();
        // Robolectric creates no real surface, so the surface callback is fired by hand to reach
        // setPreviewDisplay.
        surfaceCreated(activity);

        assertEquals(activity.getString(R.string.camera_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchlessCameraShowsNoTorchOnEveryTry() {
        CandleActivity activity = Robolectric.buildActivity(CandleActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_torch), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.off, buttonImage(activity));

        activity.findViewById(R.id.button).performClick();
        // One toast at launch plus one for the tap: each try on a torchless camera shows no_torch
        // again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.no_torch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraWithoutFlashModesStaysOffQuietly() {
        // With this key gone the camera reports no flash-mode list (Android gives null), and
        // unlike the torchless case no toast may be shown.
        params().remove("flash-mode-values");
        CandleActivity activity = Robolectric.buildActivity(CandleActivity.class).setup().get();

        assertEquals(R.drawable.off, buttonImage(activity));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(shadows = ShadowBrokenCamera.class)
    public void failedCameraShowsCameraFailThenNoCameraOnSurface() {
        CandleActivity activity = Robolectric.buildActivity(CandleActivity.class).setup().get();
        assertEquals(activity.getString(R.string.camera_fail), ShadowToast.getTextOfLatestToast());

        // After a failed open, surface creation shows no_camera instead of repeating camera_fail.
        surfaceCreated(activity);
        assertEquals(activity.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.off, buttonImage(activity));

        // Counting first lets the check below require exactly one new toast from the tap.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.button).performClick();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
    }

    private static SurfaceHolder surfaceCreated(CandleActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        // The fake holder keeps the callbacks the activity registered; calling surfaceCreated on
        // each stands in for the system creating the surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }
}
