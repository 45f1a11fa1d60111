/*
 * Loads the native petravis library when the class is first used, and declares its engine entry
 * points and two poll calls that the renderer reads until they return -1.
 */
package com.norsanor.petravis;

public class SteinkraftLib	{
	static 
	{
		System.loadLibrary("petravis");
	}
	
	public static native void init(int width, int height, String dataPath, int language);
	public static native void shutdown(int mode);
	public static native void step();
	public static native void touch(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);	
	public static native int pollSound();
	public static native int pollTextureToggle();
}
