/*
 * Connects the native engine to a GL surface. Touch events are reduced to four fixed coordinate
 * slots, and all four are forwarded after each handled event. The Renderer drives the engine on
 * the GL thread: each frame it steps the engine, drains pending sound ids into the activity's
 * SoundPool and, when asked, replaces the single texture atlas. Surface creation loads the atlas,
 * preferring texmap.png in a PetraVis folder on external storage over the bundled maps. Each
 * surface change restarts the engine at the new size.
 */
package com.norsanor.petravis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SteinkraftView extends GLSurfaceView {
    private Context context;
    
    /**
     * Matches the four coordinate pairs SteinkraftLib.touch accepts; an empty slot holds -1,-1.
     */
    private static final int MAX_TOUCHES = 4;
	private int x[] = new int[MAX_TOUCHES];
	private int y[] = new int[MAX_TOUCHES];
	
	@Override 
    public void onPause() {
        super.onPause();
    }

    @Override 
    public void onResume() {
        super.onResume();
    }

    public SteinkraftView(Context context) {
        super(context);
        this.context = context;
        
        // Slots start empty, so the engine sees no touches until the first event arrives.
        for(int i=0;i<MAX_TOUCHES;++i)
        {
        	y[i] = x[i] = -1;
        }
        
        init(false, 0, 0);
    }

    public SteinkraftView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        
        init(translucent, depth, stencil);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	int pointerCount = e.getPointerCount();
    	
    	int action = e.getAction() & MotionEvent.ACTION_MASK;
        // The acting pointer's index is packed into the action bits. For example, a second finger
        // going down gives index 1, and getPointerId maps that index to the id that picks the
        // slot.
        int pointerIndex = (e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int pointerId = e.getPointerId(pointerIndex);
        int i;
        
        // Events whose acting pointer id is 4 or more are dropped, and nothing is sent to the
        // engine for them.
        if(pointerId < x.length)
        {
	        // Lifting any finger, not only the last one, clears every slot; fingers still down are
	        // filled in again by the next move.
	        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)
	        {
	        	for(i=0;i<MAX_TOUCHES;++i)
	        		y[i] = x[i] = -1;
	        }
	        else if(action == MotionEvent.ACTION_MOVE)
	        {
	        	// An IllegalArgumentException from getX/getY is swallowed, and slots already
	        	// written this event are kept.
	        	try
	        	{
					// Moves store positions by pointer index, while downs store them by pointer
					// id; at most four pointers are copied.
					for(i=0;i<pointerCount && i<x.length;++i)
					{
						x[i] = (int)e.getX(i); 
						y[i] = (int)e.getY(i);
					}
	        	}
	        	catch(IllegalArgumentException exc)
	        	{
	        	}
	        }
	        else if(action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN)
	        {
	        	try
	        	{
					x[pointerId] = (int)e.getX(pointerIndex);
					y[pointerId] = (int)e.getY(pointerIndex);
	        	}
	        	catch(IllegalArgumentException exc)
	        	{
	        	}
	        }
	        
	        // Sends all four slots, with -1 marking empty ones, so the engine gets a full
	        // snapshot.
	        SteinkraftLib.touch(x[0], y[0], x[1], y[1], x[2], y[2], x[3], y[3]);
        }
        
        // Claims every event, ignored ones included, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private void init(boolean translucent, int depth, int stencil) {
        /* Set the renderer responsible for frame rendering */
        setRenderer(new Renderer(this.context));
    }

    public static class Renderer implements GLSurfaceView.Renderer {
        private Context context;
        
        /**
         * Holds the single current texture name and is replaced on each upload.
         */
        public static int[] texIds;
        public static final String dataFolder = "/PetraVis";
        /**
         * Set once a custom texmap.png loads; after that, toggle requests from the engine are
         * ignored.
         */
        private boolean usingCustom = false;
        /**
         * Stays -1 until the first upload; afterwards it signals that a texture exists to delete.
         */
        private int oldTex = -1;
        
        public static GL10 glInterface;
        
        public Renderer(Context context)
        {
            this.context = context;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Advances the engine one frame before its outputs are drained.
            SteinkraftLib.step();
            
            // Drains at most 100 sound ids per frame and stops early at -1, so a flood of requests
            // cannot stall the frame.
            for(int ctr=0;ctr<100;++ctr)
            {
            	int res = SteinkraftLib.pollSound();
            	if(res == -1)
            		break;
            	else
            	{
            		SteinkraftActivity.playSound(res);
            	}
            }
            
            // The toggle value picks the bundled map: 0 classic, 1 standard, anything else hi-def.
            // Exceptions are swallowed so a failed load does not end the frame.
            int textureToggle = SteinkraftLib.pollTextureToggle();
            if((textureToggle != -1) && (!usingCustom))
            {
            	try
            	{
            		loadTexture(gl, textureToggle);
            	}
            	catch(Exception e)
            	{
            	}
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        	// determine language
        	int lang = 0;
        	// Only German selects language 1; every other locale gets 0.
        	String str = Locale.getDefault().getLanguage();
        	if(str.equals("de"))
        		lang = 1;
        	
        	Log.i("Steinkraft", "Language: "+lang);
        	
        	// This runs again on every surface size change, so any earlier engine instance is shut
        	// down before init.
        	SteinkraftLib.shutdown(0);
        	// The engine receives the external storage root, not the PetraVis subfolder that
        	// tryToLoadCustomTex reads.
        	SteinkraftLib.init(width, height, Environment.getExternalStorageDirectory().getAbsolutePath(), lang);
        }

        private void loadTextureFromBitmap(GL10 gl, Bitmap bmap)
        {
        	// texIds still holds the previous name here, because it is reassigned only below.
        	if(oldTex != -1)
            	gl.glDeleteTextures(1, texIds, 0);
        	
        	Log.d("LoadTex", "w="+bmap.getWidth()+" h="+bmap.getHeight());

	         // Generate the texture to where the texture will be binded to
	         texIds = new int[1];
	         gl.glEnable(GL10.GL_TEXTURE_2D);
	         
	         // Each step logs glGetError so a failing GL call can be found in the log.
	         Log.d("enableTex", "Err: "+gl.glGetError());
	         
	         gl.glGenTextures(1, texIds, 0);

	         Log.d("GenTex", "Err: "+gl.glGetError());
	         // bind the texture as the current texture so all other texture calls
	         // will apply to this specified texture
	         gl.glBindTexture(GL10.GL_TEXTURE_2D, texIds[0]);

	         Log.d("bindTex", "Err: "+gl.glGetError());
	         
	         Log.d("LoadTex", "texId="+texIds[0]);
	         
	         // Set the texture to nearest filtering
	         gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	               GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	         // Nearest filtering in both directions keeps atlas texels sharp without blending
	         // neighbours.
	         gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	               GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

	         Log.d("bindTex", "Err: "+gl.glGetError());
	         
	         // Specify the texture info with uncompressed mode
	         GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmap,/* Use the bitmap data as texture*/ 0/* border*/);

	         Log.d("texImage", "Err: "+gl.glGetError());
	         
	         // Done so cleanup for the texture bitmap

	         bmap.recycle();
	         
	         // Recorded so the next upload deletes this texture first.
	         oldTex = texIds[0];
        }
        
        /**
         * Returns an open stream when both the folder and the file exist, otherwise null; the
         * caller must close it.
         */
        private InputStream tryToLoadCustomTex() throws FileNotFoundException
        {
        	// check for custom texture
         	String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + Renderer.dataFolder;
         	String custFilename = pathname+"/texmap.png";
             
    		InputStream is = null;
    		File scDir = new File(pathname);
    		if(scDir.exists() && scDir.isDirectory())
    		{
    			File texFile = new File(custFilename);
    			if(texFile.exists())
    			{
    				is = new FileInputStream(texFile);
    			}
    		}
    		
    		return is;
        }
        
        private void loadTexture(GL10 gl) throws FileNotFoundException
        {
        	// Starts with the classic map, value 0.
        	loadTexture(gl, 0);
        }

        private void loadTexture(GL10 gl, int activeTexMap) throws FileNotFoundException
        {
        	// A custom file always wins over activeTexMap.
        	InputStream is = tryToLoadCustomTex();
        	
        	if(is == null)
        	{
        		// no custom texture, load active texturemap
        		int resId = R.raw.texmapclassic;
        		if(activeTexMap == 0)
        		{
        			// classic texture map
        			resId = R.raw.texmapclassic;
        		}
        		else if(activeTexMap == 1)
        		{
        			// standard texture map
        			resId = R.raw.texmap;
        		}
        		else
        		{
        			// hi-def texture map
        			resId = R.raw.texmaphidef;
        		}
        		
        		is = context.getResources().openRawResource(resId);
        	}
        	else
        	{
        		// From now on onDrawFrame ignores texture toggles.
        		usingCustom = true;
        	}

        	Bitmap bmap;
	         try
	         {
	        	 // The finally block closes the stream whether decoding succeeds or throws.
	        	 bmap = BitmapFactory.decodeStream(is);
	         } finally
	         {
	        	 try {
	        		 is.close();
	        	 } catch(IOException e) {
	        		 // Ignore.
	        	 }
	         }
	         
	         loadTextureFromBitmap(gl, bmap);
        }
        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	
            try
            {
            	// Any load failure is logged and ignored, leaving the surface without a texture.
            	loadTexture(gl);
            }
            catch(Exception e)
            {
            	Log.e("ERROR", "Dscheisse Anton!");
            	e.printStackTrace();
            }

            // Stored after the texture load, so it refers to the GL object of the latest surface
            // creation.
            glInterface = gl;
        }
    }
}
