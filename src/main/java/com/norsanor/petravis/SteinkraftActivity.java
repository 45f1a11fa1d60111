/*
 * Shows the GL view full screen and owns one static SoundPool, which the renderer thread plays
 * through the static playSound. onCreate builds the view, then loads the eight clips. onPause and
 * onDestroy both free the sounds, shut the native engine down and end the process.
 */
package com.norsanor.petravis;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

public class SteinkraftActivity extends Activity {
    SteinkraftView mView;

    private static SoundPool sp;
    /**
     * Holds the sample ids returned by load. playSound passes its argument straight to
     * SoundPool.play, so it expects such an id, not an index into this array.
     */
    private static int sounds[] = new int[8];

    public static void initSounds(Context ctx)
    {
        // Allows up to 20 streams at once on the music stream.
        sp = new SoundPool(20, AudioManager.STREAM_MUSIC,0);
        sounds[0] = sp.load(ctx, R.raw.put, 1);
        sounds[1] = sp.load(ctx, R.raw.fall, 1);
        sounds[2] = sp.load(ctx, R.raw.jump, 1);
        sounds[3] = sp.load(ctx, R.raw.dig, 1);
        sounds[4] = sp.load(ctx, R.raw.step1, 1);
        sounds[5] = sp.load(ctx, R.raw.step2, 1);
        sounds[6] = sp.load(ctx, R.raw.step3, 1);
        sounds[7] = sp.load(ctx, R.raw.step4, 1);
    }

    public static void freeSounds()
    {
        // The null check makes a second call harmless; both onPause and onDestroy reach here.
        if(sp != null)
        {
            for(int i=0;i<sounds.length;++i)
            {
                sp.unload(sounds[i]);
            }
            sp.release();
            sp = null;
        }
    }

    public static void playSound(int sndId)
    {
        if(sp != null)
            sp.play(sndId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mView = new SteinkraftView(getApplication());
        setContentView(mView);

        initSounds(this);
    }

    @Override protected void onPause() {
        super.onPause();
        mView.onPause();

        noGlShutdown();
    }

    @Override protected void onResume() {
        super.onResume();
        mView.onResume();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        noGlShutdown();
    }   


    private void noGlShutdown()
    {
        freeSounds();
        SteinkraftLib.shutdown(1);
        System.exit(0);
    }
}
