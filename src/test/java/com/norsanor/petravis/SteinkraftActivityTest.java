/*
 * Launches SteinkraftActivity under Robolectric and checks what its lifecycle does. Setup puts a
 * SteinkraftView with its Renderer on screen and loads the eight sounds. Pause or destroy frees
 * the sounds and ends the process with status 0, and resume reaches the GL view once. Phone
 * supplies the renderer, the shadowed sound pool and the captured exit status.
 */
package com.norsanor.petravis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SteinkraftActivityTest {
    @Implements(GLSurfaceView.class)
    public static class CountingGLSurfaceView extends ShadowGLSurfaceView {
        /**
         * Static, so it outlives a single test, which is why the test that reads it sets it to
         * zero first.
         */
        static int resumes;

        @Override @Implementation
        protected void onResume() {
            ++resumes;
        }
    }

    @Test
    public void launchShowsTheViewWithItsRendererAndLoadsTheEightSoundsInOrder() {
        SteinkraftActivity activity = Robolectric.buildActivity(SteinkraftActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SteinkraftView);
        assertTrue(Phone.renderer(activity) instanceof SteinkraftView.Renderer);
        ShadowSoundPool pool = Phone.soundPool();
        // playSound is one-based: k = 1 must play SOUNDS[0], R.raw.put, and each call must play
        // its sound exactly once.
        for (int k = 1; k <= Phone.SOUNDS.length; ++k) {
            SteinkraftActivity.playSound(k);
            assertEquals(1, pool.getResourcePlaybacks(Phone.SOUNDS[k - 1]).size());
        }
    }

    @Test
    public void pauseFreesTheSoundsAndEndsTheProcess() {
        leave(true);
    }

    @Test
    public void destroyFreesTheSoundsAndEndsTheProcess() {
        leave(false);
    }

    private void leave(boolean pause) {
        ActivityController<SteinkraftActivity> controller = Robolectric.buildActivity(SteinkraftActivity.class).setup();
        // The shadow is taken while the game still runs, so the check after leaving looks at the
        // pool the launch filled.
        ShadowSoundPool pool = Phone.soundPool();
        assertEquals(Integer.valueOf(0), Phone.exitStatus(pause ? controller::pause : controller::destroy));
        SteinkraftActivity.playSound(1);
        assertFalse(pool.wasResourcePlayed(R.raw.put));
    }

    @Test
    @Config(shadows = CountingGLSurfaceView.class)
    public void resumeResumesTheView() {
        CountingGLSurfaceView.resumes = 0;
        Robolectric.buildActivity(SteinkraftActivity.class).setup();
        assertEquals(1, CountingGLSurfaceView.resumes);
    }
}
