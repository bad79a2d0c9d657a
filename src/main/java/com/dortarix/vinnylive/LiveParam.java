/*
 * Holds the settings for a live stream. The static constants cover the stream base addresses, the
 * audio capture format, the density tiers, the camera selectors and the compression presets. The
 * instance fields hold per-session video, timeout, reconnect and buffering values. getParam builds
 * an instance for a density tier and fills every field with fixed defaults. getParamStr then
 * flattens the instance, together with the static audio constants, into one JSON object string.
 */
package com.dortarix.vinnylive;

import android.media.AudioFormat;

import java.io.Serializable;

public class LiveParam implements Serializable{
	
    private static final long serialVersionUID = 7099430580243269541L;

    public static final String rtmpPublishBaseUrl = "rtmp://publish.example/live/";

    public static final String rtmpWatchBaseUrl = "rtmp://watch.example/live/";

    public static final String OpenPlayHlsUrl   = "http://hls.example/api/hlsvod/";

	public static final int Screen_orientation_landscape = 0;

	public static final int Screen_orientation_portrait = 1;

	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	public static final int SAMPLE_RATE = 16000;

	public static final int CHANNEL_NUM = 1;

	public static final int CHANNEL_ID = AudioFormat.CHANNEL_IN_MONO;

	public static final int AUDIO_BITRATE = 16000;

	public static final int TYPE_HDPI = 1;

	public static final int TYPE_XHDPI = 2;

	public static final int TYPE_XXHDPI = 3;

	public static final int CAMERA_FRONT = 0; // 前置摄像头

	public static final int CAMERA_BACK = 1; // 后置摄像头
	
	public static final float CRF_DEFAULT = 30;  //默认视建议频压缩比

	public static final float CRF_2G3G = 34;      //2/3G网络建议频压缩比
	
	public static final float CRF_WIFI = 32;      //Wifi网络建议频压缩比

	
	public  int  video_width;
	
	public  int  video_height;
	
	public  int  frame_rate;   //推流帧率
	
	public  int  video_bitrate;  //推流码率
	
	public  float   crf;     //压缩比例
	
	public  int     publish_timeout;    //推流超时
	
	public  int     publish_reconnect_times;   //推流重连次数
	
	public  int     watch_timeout;    //拉流超时
	
	public  int     watch_reconnect_times;   //拉流重连次数
	
	public  int     buffer_time;     //缓冲时间
	
	public  int     orientation;    //视频方向  0：横屏  1：竖屏
	
	public  int     live_publish_type; //推流方式

	
	/**
	 * A bare instance leaves every int field at 0 and crf at 0.0, so it has to be filled by hand
	 * or obtained through getParam.
	 */
	public LiveParam(){
		
	}
	
	public static LiveParam getParam(int density)
	{
		LiveParam  param = new LiveParam();
		
		// Any density other than TYPE_HDPI, TYPE_XHDPI and TYPE_XXHDPI falls back to the 640x480
		// tier. Every tier uses 10 fps and 200000 bps, so only the resolution differs.
		switch (density) {
		case TYPE_HDPI:
			param.video_width = 640;
			param.video_height = 480;
			param.frame_rate = 10;
			param.video_bitrate = 200000;
			
			break;
		case TYPE_XHDPI:
			param.video_width = 1280;
			param.video_height = 720;
			param.frame_rate = 10;
			param.video_bitrate = 200000;
			break;
		case TYPE_XXHDPI:
			param.video_width = 1920;
			param.video_height = 1080;
			param.frame_rate = 10;
			param.video_bitrate = 200000;
			break;
		
		default:
			param.video_width = 640;
			param.video_height = 480;
			param.frame_rate = 10;
			param.video_bitrate = 200000;
		
			break;
		}
		
		// Every tier gets the Wifi preset, whatever the density; to use another preset, set crf on
		// the returned object.
		param.crf = CRF_WIFI;
		
		param.publish_timeout = 5000;
		
		// Publishing gets zero reconnects, while watching below gets one.
		param.publish_reconnect_times = 0;
		
		param.watch_timeout = 5000;
		
		param.watch_reconnect_times = 1;
		
		param.buffer_time = 2;
		
		param.orientation = Screen_orientation_portrait;
		
		param.live_publish_type = 0;
		

		return param;
	}
	
	/**
	 * Builds the JSON by concatenation, so video_bitrate appears under the key "bit_rate" and
	 * CHANNEL_NUM under "ch_num". The three audio values come from static constants, so every
	 * instance reports the same ones. Since crf is a float it prints with a decimal point. For
	 * example, getParam(TYPE_XHDPI).getParamStr() starts
	 * {"width":1280,"height":720,"frame_rate":10,"bit_rate":200000,"crf":32.0, and so on.
	 */
	public  String getParamStr()
	{
		
		StringBuilder  sb = new  StringBuilder();
		sb.append("{");
		sb.append("\"width\":"+video_width+",");
		sb.append("\"height\":"+video_height+",");
		sb.append("\"frame_rate\":"+frame_rate+",");
		sb.append("\"bit_rate\":"+video_bitrate+",");
		sb.append("\"crf\":"+crf+",");
		sb.append("\"sample_rate\":"+SAMPLE_RATE+",");
		sb.append("\"ch_num\":"+CHANNEL_NUM+",");
		sb.append("\"audio_bitrate\":"+AUDIO_BITRATE+",");
		sb.append("\"publish_timeout\":"+publish_timeout+",");
		sb.append("\"publish_reconnect_times\":"+publish_reconnect_times+",");
		sb.append("\"watch_timeout\":"+watch_timeout+",");
		sb.append("\"watch_reconnect_times\":"+watch_reconnect_times+",");
		sb.append("\"buffer_time\":"+buffer_time+",");
		sb.append("\"orientation\":"+orientation+",");
		// The last pair has no trailing comma, so any new key must go before this line or bring
		// its own comma.
		sb.append("\"live_publish_type\":"+live_publish_type);
		sb.append("}");
		
		return sb.toString();
	}

}
