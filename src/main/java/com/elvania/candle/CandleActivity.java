/*
 * Runs a flashlight screen that switches the camera flash between torch and off, shows a banner ad
 * and keeps the screen on. The camera is opened in onCreate or onStart and released in onStop, and
 * is set to null there so the next onStart opens it again. onResume turns the light on and onPause
 * turns it off, while the button handler flips between the two states based on lightOn. Failures
 * are recorded in errorCode, which turnOn checks first, and are reported as toasts through the
 * error-message table. A wake lock is acquired each time torch mode is applied and released when
 * the flash is switched back off.
 */
package com.elvania.candle;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvania.util.Logger;

import java.io.IOException;
import java.util.List;

public class CandleActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Maps error codes 1 to 3 to toast text resources; 0 means no error and is never passed to
     * showError, because every call site sets or checks a nonzero code first.
     */
    private static final SparseIntArray ERROR_MESSAGES = new SparseIntArray();
    static {
        ERROR_MESSAGES.put(1, R.string.no_camera);
        ERROR_MESSAGES.put(2, R.string.no_torch);
        ERROR_MESSAGES.put(3, R.string.camera_fail);
    }
    
    /**
     * A nonzero value persists until onStart resets it. Until then, turnOn only repeats the toast,
     * so a torch failure (code 2) blocks every later toggle in the same start cycle.
     */
    private int errorCode = 0;
    private Camera camera;
    private boolean previewing;
    private View toggleButton;
    /**
     * Set to true only when torch mode is actually applied, so it tracks whether this activity
     * switched the flash on, not the camera's current mode.
     */
    private boolean lightOn;
    private PowerManager.WakeLock wakeLock;
    private AdView adView;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    
    private void showError(int code){
        Toast.makeText(this, ERROR_MESSAGES.get(code), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Checks in order: an earlier error, no camera, no parameters, no supported flash modes, and
     * in each of these cases the button is left showing off. Only a camera that lists torch mode
     * gets switched on.
     */
    private void turnOn() {
        if(errorCode != 0) {
            showError(errorCode);
            return;
        }
        
        if (camera == null) {
            errorCode = 1;
            showError(errorCode);
            toggleButton.setBackgroundResource(R.drawable.off);
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            toggleButton.setBackgroundResource(R.drawable.off);
            return;
        }
        
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null) {
            toggleButton.setBackgroundResource(R.drawable.off);
            return;
        }
        
        String flashMode = parameters.getFlashMode();
        Logger.log("CandleActivity", flashMode);
        // If the flash is already in torch mode, nothing is changed, and lightOn and the button
        // keep their current values.
        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                toggleButton.setBackgroundResource(R.drawable.on);
                lightOn = true;
                Logger.log("CandleActivity", "turnLightOn");
                acquireWakeLock();
            } else {
                errorCode = 2;
                showError(errorCode);
                toggleButton.setBackgroundResource(R.drawable.off);
            }
        }
    }

    private void turnOff() {
        // Makes turnOff a no-op from onPause or onDestroy when the light was never turned on.
        if (!lightOn) {
            return;
        }

        Logger.log("CandleActivity", "turnLightOff");
        // The button and flag are reset before the camera checks, so the UI shows off even when
        // the camera is already gone.
        toggleButton.setBackgroundResource(R.drawable.off);
        lightOn = false;
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = parameters.getFlashMode();
        Logger.log("CandleActivity", flashMode);
        // no flash then no need to change
        if (flashModes == null) {
            return;
        }

        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                // The wake lock is released only on the path where the flash mode was really
                // switched to off.
                releaseWakeLock();
            }
        }
    }

    private void stopPreview() {
        Logger.log("CandleActivity", "stopPreview");
        if (previewing && camera != null) {
            camera.stopPreview();
            previewing = false;
        }
    }
    
    /**
     * The lock is created once on first use and reused; acquire is called on every successful
     * turnOn.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CANDLE_WAKE_LOCK");
        }
        wakeLock.acquire();
    }
    
    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_candle);
        
        // Guarded by the null check, so the later onStart sees an open camera and does not open it
        // a second time.
        if (camera == null) {
            try {
                camera = Camera.open();
                camera.startPreview();
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    errorCode = 3;
                    showError(errorCode);
                }
                previewing = true;
            } catch (RuntimeException e) {
                errorCode = 3;
                showError(errorCode);
            }
        }
        
        toggleButton = findViewById(R.id.button);
        
        // make sure the screen always on 
        surfaceView = findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The screen stays on while this window is visible, independent of the wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
        Logger.log("CandleActivity", "onDestory");
        // The light is turned off and the preview stopped before release, because the camera
        // cannot be used after release.
        if (camera != null) {
            turnOff();
            stopPreview();
            camera.release();
        }
    }

    @Override
    public void onPause() {
        Logger.log("CandleActivity", "onPause");
        adView.pause();
        super.onPause();
        turnOff();
    }

    @Override
    public void onResume() {
        Logger.log("CandleActivity", "onResume");
        super.onResume();
        adView.resume();
        turnOn();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Logger.log("CandleActivity", "onStart");
        // Clearing the code here lets turnOn try again after a restart, once onStop has released
        // the camera.
        errorCode = 0;
        try {
            if (camera == null) {
                camera = Camera.open();
                camera.startPreview();
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    errorCode = 3;
                    showError(errorCode);
                }
                previewing = true;
            }
        } catch (RuntimeException e) {
            errorCode = 3;
            showError(errorCode);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Logger.log("CandleActivity", "onStop");
        if (null != camera) {
            stopPreview();
            camera.release();
            // Setting camera to null is what lets onStart reopen it; without this, onStart would
            // skip opening and reuse a released camera.
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log("CandleActivity", "surfaceChanged");        
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log("CandleActivity", "surfaceCreated");
        try {
            // With no open camera, code 1 is recorded, so the following turnOn only shows the
            // no-camera toast.
            if (null == camera) {
                errorCode = 1;
                showError(errorCode);
                toggleButton.setBackgroundResource(R.drawable.off);
            } else {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = 3;
            showError(errorCode);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.log("CandleActivity", "surfaceDestroyed");
    }
    
    /**
     * Switches based on lightOn: when the light is off, it calls turnOn, which may still fail and
     * leave the button showing off.
     */
    public void toggleLight(View view) {        
        if(lightOn) {
            turnOff();
        } else {
            turnOn();
        }
    }
}
