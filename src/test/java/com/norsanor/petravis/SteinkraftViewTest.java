/*
 * Drives SteinkraftView and its Renderer by hand, because Robolectric's GLSurfaceView never calls
 * the Renderer. Each test launches the activity, starts the surface with Phone's GL10 where it
 * needs one, then taps and draws frames. Results are read from the app's log (map sizes under
 * LoadTex, the language under Steinkraft), from the shadowed sound pool, and from the view's
 * private x and y finger slots.
 */
package com.norsanor.petravis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SteinkraftViewTest {
    private SteinkraftView view;
    private SteinkraftView.Renderer renderer;

    @Before
    public void launch() {
        SteinkraftActivity activity = Robolectric.buildActivity(SteinkraftActivity.class).setup().get();
        view = activity.mView;
        renderer = Phone.renderer(activity);
    }

    private void startSurface() {
        // Created comes before changed, as on a device. With an 800x480 surface, a tap at (790,
        // 10) lands in the top right corner, which switches texture maps.
        renderer.onSurfaceCreated(Phone.GL, null);
        renderer.onSurfaceChanged(Phone.GL, 800, 480);
    }

    private void touch(int action, int firstId, int... xy) {
        view.dispatchTouchEvent(Phone.event(action, firstId, xy));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 0, x, y);
    }

    /** The sizes of the texture maps loaded so far, from the app's log. */
    private List<String> loadedMaps() {
        List<String> sizes = new ArrayList<>();
        // Each loaded map logs one message starting with "w=", and all other LoadTex messages are
        // skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoadTex"))
            if (item.msg.startsWith("w="))
                sizes.add(item.msg);
        return sizes;
    }

    private void putTexmap(Bitmap picture) throws IOException {
        try (FileOutputStream out = new FileOutputStream(Phone.texmapFile())) {
            // A null picture writes bytes that are not an image, so decoding fails.
            if (picture == null)
                out.write("no picture".getBytes());
            else
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theClassicMapIsLoadedByDefault() {
        startSurface();
        assertEquals(List.of("w=128 h=128"), loadedMaps());
    }

    @Test
    public void aCustomTexmapWinsAndTogglesLoadNothingAfterIt() throws IOException {
        putTexmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        startSurface();
        // Without a custom texmap, this corner tap and the frame after it would switch maps; here
        // the list must keep only the custom size.
        tap(790, 10);
        renderer.onDrawFrame(Phone.GL);
        assertEquals(List.of("w=64 h=32"), loadedMaps());
    }

    @Test
    public void aTexmapThatCannotBeDecodedIsLoggedAndTheGameGoesOn() throws IOException {
        putTexmap(null);
        // Cleared first so the last assertion proves that onSurfaceCreated stored the GL even
        // though loading the map failed.
        SteinkraftView.Renderer.glInterface = null;
        startSurface();
        assertEquals(List.of(), loadedMaps());
        assertFalse(ShadowLog.getLogsForTag("ERROR").isEmpty());
        assertSame(Phone.GL, SteinkraftView.Renderer.glInterface);
    }

    @Test
    @Config(qualifiers = "de")
    public void germanIsLanguageOne() {
        startSurface();
        assertEquals("Language: 1", ShadowLog.getLogsForTag("Steinkraft").get(0).msg);
    }

    @Test
    public void everyOtherLanguageIsZero() {
        startSurface();
        assertEquals("Language: 0", ShadowLog.getLogsForTag("Steinkraft").get(0).msg);
    }

    @Test
    public void aTapIsPlayedOnTheNextFrameAndAtMostAHundredAFrame() {
        startSurface();
        ShadowSoundPool pool = Phone.soundPool();
        // The touch handler queues taps, and they are played only when a frame is drawn.
        tap(100, 200);
        assertEquals(0, pool.getResourcePlaybacks(R.raw.put).size());
        renderer.onDrawFrame(Phone.GL);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.put).size());
        // With 120 taps queued, the next frame plays 100 (1 + 100 = 101) and the frame after plays
        // the remaining 20 (121).
        for (int i = 0; i < 120; ++i)
            tap(100, 200);
        renderer.onDrawFrame(Phone.GL);
        assertEquals(101, pool.getResourcePlaybacks(R.raw.put).size());
        renderer.onDrawFrame(Phone.GL);
        assertEquals(121, pool.getResourcePlaybacks(R.raw.put).size());
    }

    @Test
    public void cornerTapsLoadTheStandardTheHiDefThenTheClassicMap() {
        startSurface();
        for (int i = 0; i < 3; ++i) {
            tap(790, 10);
            renderer.onDrawFrame(Phone.GL);
        }
        // The first 128 map comes from onSurfaceCreated, and the three taps then step through 256,
        // 512 and back to 128.
        assertEquals(List.of("w=128 h=128", "w=256 h=256", "w=512 h=512", "w=128 h=128"), loadedMaps());
    }

    private void assertSlots(int... xy) {
        // Four slots, one for each pointer id from 0 to 3, with -1 marking an empty coordinate.
        int[] x = ReflectionHelpers.getField(view, "x"), y = ReflectionHelpers.getField(view, "y");
        assertArrayEquals(xy, new int[] {x[0], y[0], x[1], y[1], x[2], y[2], x[3], y[3]});
    }

    @Test
    public void fingersFillSlotsByIdMoveByIndexAndAnyLiftClearsAll() {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        // A pointer down at index 1 stores only the acting pointer, under its id, so slot 1 gets
        // 30, 40.
        touch(Phone.fingerAction(2, true), 0, 10, 20, 30, 40);
        assertSlots(10, 20, 30, 40, -1, -1, -1, -1);
        // The ids here are 2 and 3, yet slots 0 and 1 change, because a move updates slots by
        // pointer index, not by id.
        touch(MotionEvent.ACTION_MOVE, 2, 11, 21, 31, 41);
        assertSlots(11, 21, 31, 41, -1, -1, -1, -1);
        touch(Phone.fingerAction(2, false), 0, 11, 21, 31, 41);
        assertSlots(-1, -1, -1, -1, -1, -1, -1, -1);
        // The acting pointer is index 1 with id 2, so only slot 2 is filled, and slot 1 for id 1
        // stays empty.
        touch(Phone.fingerAction(2, true), 1, 31, 41, 50, 60);
        assertSlots(-1, -1, -1, -1, 50, 60, -1, -1);
    }

    @Test
    public void aPointerWithIdFourChangesNothing() {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        // The acting pointer has id 4, past the last slot, so neither its down nor its lift
        // touches slot 0.
        touch(Phone.fingerAction(2, true), 3, 50, 60, 70, 80);
        touch(Phone.fingerAction(2, false), 3, 50, 60, 70, 80);
        assertSlots(10, 20, -1, -1, -1, -1, -1, -1);
    }
}
