/*
 * Exposes the native live-streaming engine as static JNI methods, so no stream state is held on
 * the Java side. The static block loads five native libraries in the order listed the first time
 * the class is used. If a library fails to load, the error escapes class initialization.
 */
package com.dortarix.vinnylive;

public class NativeLive {
	
	static {
        System.loadLibrary("dynload");
        System.loadLibrary("stlport_shared");
		System.loadLibrary("jingle");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("DortarixLive");
		
	}
	
	
	public native static String GetVersion();
	
	
	public native static int  CreateDortarixLive();
	
	public native static void DestoryDortarixLive();
	
	public native static int  SetParam(String param);
	
	public native static int  StartPublish(String publishUrl);
	
	public native static int  PushVideoData(byte[] data, int type, long pts);
	
	public native static int  PushAudioData(byte[] data, int type);
	
	public native static int  StopPublish();
	
	public native static int  AddObs();
	
	public native static int  StartRecv(String recvUrl);
	
	public native static int  PushH264Data(byte[] data, int size,int type);
	
	public native static int  PushAACData(byte[] data, int size);
	
	public native static int  StopRecv();
	
	public native static void EnableDebug(boolean enable);
	
}
