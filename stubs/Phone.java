/*
 * Stand-in for the phone. Robolectric is Android here, but it has no EGL (GLSurfaceView's GL thread
 * never calls the Renderer), no GL10 and no fingers. This JUnit class plays those parts: it launches
 * SteinkraftActivity, drives the view's Renderer with a GL10 that only hands out texture ids, touches
 * the screen, and leaves the game as the Home key would. Start: mvn -q test -Dtest=Phone (README).
 */
package com.norsanor.petravis;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Arrays;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** The sounds in the order that SteinkraftActivity.initSounds loads them. */
    public static final int[] SOUNDS = {R.raw.put, R.raw.fall, R.raw.jump, R.raw.dig,
            R.raw.step1, R.raw.step2, R.raw.step3, R.raw.step4};

    private static int lastTexture;

    /** glGenTextures hands out the next id, calls that return int return 0 (GL_NO_ERROR), the rest do nothing. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    for (int i = 0; i < (Integer) args[0]; ++i)
                        ((int[]) args[1])[(Integer) args[2] + i] = ++lastTexture;
                }
                return method.getReturnType() == int.class ? 0 : null;
            });

    private static Integer exitStatus;

    /** The Renderer that SteinkraftView handed to setRenderer. */
    public static SteinkraftView.Renderer renderer(SteinkraftActivity activity) {
        return ReflectionHelpers.getField(activity.mView, "mRenderer");
    }

    public static ShadowSoundPool soundPool() {
        return shadowOf((SoundPool) ReflectionHelpers.getStaticField(SteinkraftActivity.class, "sp"));
    }

    /** A MotionEvent whose pointers have the ids firstId, firstId + 1, ... at the points xy. */
    public static MotionEvent event(int action, int firstId, int... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Where a user puts a custom texture map: <external storage>/PetraVis/texmap.png, its folder made. */
    public static File texmapFile() {
        File dir = new File(Environment.getExternalStorageDirectory() + SteinkraftView.Renderer.dataFolder);
        dir.mkdirs();
        return new File(dir, "texmap.png");
    }

    /** The action of finger n (1 for the first) of a gesture as it goes down or lifts. */
    public static int fingerAction(int n, boolean down) {
        if (n == 1)
            return down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        return (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    /** Runs what ends the process with System.exit and returns its status, or null when it did not. */
    public static Integer exitStatus(Runnable run) {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}

            @Override public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            run.run();
        } catch (RuntimeException e) {
            if (exitStatus == null)
                throw e;
        } finally {
            System.setSecurityManager(null);
        }
        return exitStatus;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String language = System.getProperty("language");
        if (language != null)
            RuntimeEnvironment.setQualifiers("+" + language);
        String texmap = System.getProperty("texmap");
        if (texmap != null)
            Files.copy(new File(texmap).toPath(), texmapFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        ActivityController<SteinkraftActivity> controller = Robolectric.buildActivity(SteinkraftActivity.class).setup();
        SteinkraftActivity activity = controller.get();
        SteinkraftView.Renderer renderer = renderer(activity);
        String[] screen = System.getProperty("screen", "800x480").split("x");
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, Integer.parseInt(screen[0]), Integer.parseInt(screen[1]));
        renderer.onDrawFrame(GL);

        for (String gesture : System.getProperty("touches", "").trim().split(" +")) {
            if (gesture.isEmpty())
                continue;
            String[] fingers = gesture.split("\\+");
            int[] xy = new int[2 * fingers.length];
            for (int i = 0; i < fingers.length; ++i) {
                String[] point = fingers[i].split(",");
                xy[2 * i] = Integer.parseInt(point[0]);
                xy[2 * i + 1] = Integer.parseInt(point[1]);
            }
            for (int n = 1; n <= fingers.length; ++n)
                activity.mView.dispatchTouchEvent(event(fingerAction(n, true), 0, Arrays.copyOf(xy, 2 * n)));
            renderer.onDrawFrame(GL);
            for (int n = fingers.length; n >= 1; --n)
                activity.mView.dispatchTouchEvent(event(fingerAction(n, false), 0, Arrays.copyOf(xy, 2 * n)));
            renderer.onDrawFrame(GL);
        }

        ShadowSoundPool pool = soundPool();
        for (int sound : SOUNDS)
            System.out.println("played " + activity.getResources().getResourceEntryName(sound) + ": "
                    + pool.getResourcePlaybacks(sound).size());
        System.out.println("exit status: " + exitStatus(controller::pause));
    }
}
