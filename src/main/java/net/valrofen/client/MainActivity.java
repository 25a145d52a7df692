/*
 * Android activity that hosts the libGDX Client and feeds it controller input. Key presses and
 * releases go to InputManager.proc, except L2 and R2, which come from the analog trigger axes in
 * onGenericMotionEvent. onCreate hands storage directories and a browser callback to Client,
 * detects device and TV mode, asks for immersive full screen, builds the application
 * configuration, loads the native library and initializes the Client. onPause and onStop pause the
 * Client and call socialPlug.disco, and onStop also disposes it.
 */
package net.valrofen.client;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.ce.GUI;
import net.ce.I18N;
import net.britenix.CallBack;
import net.valrofen.Client;
import net.valrofen.LoginSpot;
import net.valrofen.util.InputManager;

public class MainActivity extends AndroidApplication {
    
    /**
     * Set in onCreate once super.onCreate has run, giving static access to the running activity.
     */
    public static AndroidApplication activityHandler;
    PowerManager.WakeLock wakeLock;
    /**
     * Edge flag, so that holding the right trigger sends a single key-down.
     */
    boolean triggeredR2 = false;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // L2 and R2 are skipped because onGenericMotionEvent sends them from the trigger axes;
        // returning false reports the key as not handled.
        if (keyCode != KeyEvent.KEYCODE_BUTTON_R2 && keyCode != KeyEvent.KEYCODE_BUTTON_L2 && InputManager.proc != null) {
            InputManager.proc.onKeyUp(keyCode);
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BUTTON_R2 && keyCode != KeyEvent.KEYCODE_BUTTON_L2 && InputManager.proc != null) {
            InputManager.proc.onKeyDown(keyCode);
        }
        return false;
    }
    
    boolean triggeredL2 = false;
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (InputManager.proc != null) {
            // Above 0.1 counts as pressed, and only the first event of a press sends a key-down;
            // no key-up is ever sent for either trigger.
            if(event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.1) {
                if(!triggeredL2) {
                    InputManager.proc.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2);
                    triggeredL2 = true;
                }
            }else{
                triggeredL2 = false;
            }
        }
        // Checked even when proc is null; in that case the flag stays false, so the press is sent
        // once proc exists.
        if(event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.1) {
            if(!triggeredR2 && InputManager.proc != null) {
                InputManager.proc.onKeyDown(KeyEvent.KEYCODE_BUTTON_R2);
                triggeredR2 = true;
            }
        }else{
            triggeredR2 = false;
        }
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Client.sdpath = getExternalFilesDir(null);
        // Callback that opens the address from Client.instance.getWWW() with a view intent.
        Client.intent = new CallBack() {
            public boolean doWhenEnded() {
                Uri url = Uri.parse(Client.instance.getWWW());
                Intent i = new Intent(Intent.ACTION_VIEW).setData(url);
                MainActivity.this.startActivity(i);
                return false;
            }
        };
        try {
            // Reads Build.DEVICE by reflection and sets GUI.ouya from the listed device names; any
            // exception leaves GUI.ouya unchanged.
            Class<?> buildClass = Class.forName("android.os.Build");
            Field deviceField = buildClass.getDeclaredField("DEVICE");
            Object device = deviceField.get(null);
            GUI.ouya = device.toString().startsWith("pearlyn") || device.toString().startsWith("ouya") || "cardhu".equals(device);
        } catch (Exception ex) {}
        int vApi = Build.VERSION.SDK_INT;
        // On API 19 and up, hides the system bars in sticky immersive mode, calling
        // setSystemUiVisibility by reflection; failures are ignored.
        if (!GUI.ouya && vApi >= 19) {
            try {
                View decorView = getWindow().getDecorView();
                getWindow().setFlags(0x400, 0x400);
                Class params[] = new Class[1];
                params[0] = int.class;
                Method setVisibilityMethod = Class.forName(View.class.getName()).getMethod("setSystemUiVisibility", params);
                setVisibilityMethod.invoke(decorView, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } catch (Exception ex) {
            }
        }
    
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Client.dexOutputDirr = getDir("dex", 0);
        Client.dexCache = getCacheDir();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        getWindow().setAttributes(attrs);
        // Runs before activityHandler is set and before initialize, which needs the created
        // activity.
        super.onCreate(savedInstanceState);
        activityHandler = this;
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.useGL20 = true;
        cfg.resolutionStrategy = new FillResolutionStrategy();
        cfg.touchSleepTime = 0;
        cfg.useAccelerometer = false;
        cfg.useCompass = false;
        // The library's own wake lock is off; the window keeps the screen on and a wake lock is
        // created further down.
        cfg.useWakelock = false;
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV mode is recorded in GUI.tv for the rest of the client.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            GUI.tv = true;
        }
        try {
            Context context = getApplicationContext();
            // Below API 21, a VM version starting with 2 gets a localized toast and sets
            // LoginSpot.shutdown, but initialization goes on.
            if (Build.VERSION.SDK_INT < 21) {
                // ART reports a VM version starting with 2
                boolean art = false;
                String prop = System.getProperty("java.vm.version");
                if (prop != null) art = prop.startsWith("2");
                if (art) {
                    CharSequence text;
                    if (I18N.isFR()) text = "Valrofen nécessite l'activation de la JVM Dalvik sur Android 4.4 ou versions antérieures du système";
                    else if (I18N.isES()) text = "Valrofen necesita el activación de la JVM Dalvik sobre Android 4.4 o versiónes anterior del sistema";
                    else text = "Valrofen require Dalvik JVM enabled on Android 4.4 or previous versions of the OS";
                    Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                    toast.show();
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    LoginSpot.shutdown = true;
                }
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Lifts StrictMode's thread limits so that network or disk access on the UI thread is
            // not rejected.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            GUI.android = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Loaded before the Client is created and started with the display's pixel size.
            System.loadLibrary("CENative");
            initialize(new Client(dm.widthPixels, dm.heightPixels), cfg);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Valrofen");
        } catch (Exception ex) {
            ex.printStackTrace();
            Gdx.app.exit();
        }
    }

    /**
     * Returns the pixel size of the system dimen "navigation_bar_height", or 0 when the resource
     * is missing and its id is 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    @Override
    protected void onStop() {
        // Pause, disco and dispose all run before super.onStop.
        Client.instance.pause();
        Client.instance.socialPlug.disco();
        Client.instance.dispose();
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {}
    
    @Override
    protected void onPause() {
        // Unlike onStop, this keeps the Client alive; a following onStop repeats pause and disco,
        // then disposes.
        Client.instance.pause();
        Client.instance.socialPlug.disco();
        super.onPause();
    }
}
