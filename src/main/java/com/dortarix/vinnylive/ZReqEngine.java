/*
 * Wraps a streaming service's HTTP API for starting, stopping and watching a webinar and for
 * fetching live and playback HLS URLs, plus a socket connection for attending. Each request method
 * checks its required arguments and builds a form POST, then parses the JSON reply off the
 * caller's thread. It reports the result through ReqCallback: OnSuccess with a data string, OnFail
 * with a message. Callbacks run on a background thread, so UI work must be posted back by the
 * caller. The Attend inner class opens a socket.io connection with a token; call disAttend before
 * calling attend again.
 */
package com.dortarix.vinnylive;

import android.text.TextUtils;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZReqEngine {

	/**
	 * All five endpoints are resolved once through apiUrl during class initialisation, so changing
	 * the property later has no effect.
	 */
	private static final String start_url = apiUrl("https://e.vhall.com/sdk/v1/webinar/start");
	private static final String stop_url = apiUrl("https://e.vhall.com/sdk/v1/webinar/stop");
	private static final String watch_url = apiUrl("https://e.vhall.com/sdk/v1/webinar/watch");
	private static final String watch_direct_hls_url = apiUrl("http://open.vhall.com/config/watch-server");
	private static final String watch_playback_hls_url = apiUrl("http://openhls.vhou.net/api/hlsvod");
	
	/**
	 * The system property vinnylive.api.base, when set to a base such as http://127.0.0.1:8080,
	 * takes the place of the url's scheme and host, its path kept. Unset, the url stays as given.
	 * It is read once, when this class loads.
	 */
	private static String apiUrl(String url) {
		String base = System.getProperty("vinnylive.api.base");
		if (base == null || base.isEmpty()) {
			return url;
		}
		return base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	/**
	 * 开启直播
	 * 
	 * @param id
	 *            活动Id
	 * @param app_key
	 *            唯一标识
	 * @param app_secret_key
	 *            密钥
	 * @param callback
	 *            请求回调接口，成功时返回data对象
	 */
	public static void start(final String id, final String app_key,
			final String app_secret_key, final String access_token,
			final ReqCallback callback) {
		// If any of these is empty the method returns without starting a thread and without
		// calling the callback; access_token is not checked.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key)
				|| TextUtils.isEmpty(app_secret_key)) {
			return;
		}

		// Each call makes its own thread and HttpClient, and both callbacks run on that thread.
		Thread th = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(start_url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("id", id));
					nvps.add(new BasicNameValuePair("app_key", app_key));
					nvps.add(new BasicNameValuePair("access_token", access_token));
					nvps.add(new BasicNameValuePair("app_secret_key",
							app_secret_key));
					nvps.add(new BasicNameValuePair("api_name", "start"));
					// The sign input is every sent key followed by its value, in alphabetical key
					// order. With access_token "t", app_key "k", app_secret_key "s" and id "1" it
					// is "access_tokentapi_namestartapp_keykapp_secret_keysid1". A null
					// access_token is concatenated as "null".
					String param = "access_token" + access_token + "api_name"
							+ "start" + "app_key" + app_key + "app_secret_key"
							+ app_secret_key + "id" + id;
					param = Md5Encode.getMD5(param);
					nvps.add(new BasicNameValuePair("sign", param));
					post.setEntity(new UrlEncodedFormEntity(nvps));
					HttpResponse response = httpclient.execute(post);
					HttpEntity entity = response.getEntity();
					// A response with no entity ends the thread without calling either callback.
					if (entity != null) {
						InputStream instreams = entity.getContent();
						String str = convertStreamToString(instreams);
						JSONObject result = new JSONObject(str);
						String msg = result.getString("msg");
						// Success means the "code" field read as the string "200". Only then is
						// the "data" object passed on, serialised back to a JSON string.
						if(result.getString("code").equals("200")){
							JSONObject dataobj = result.getJSONObject("data");
							callback.OnSuccess(dataobj.toString());
						}else{
							callback.OnFail(msg);
						}
					}
				} catch (Exception e) {
					callback.OnFail(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		th.start();
	}

	/**
	 * Sends the same signed form as start, but through OkHttp's asynchronous queue instead of a
	 * dedicated thread. The callback therefore runs on OkHttp's worker thread.
	 */
	public static void start2(final String id, final String app_key,
			final String app_secret_key,final String access_token, final ReqCallback callback) {
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key)
				|| TextUtils.isEmpty(app_secret_key)) {
			return;
		}

		OkHttpClient okHttpClient = new OkHttpClient();
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("id", id);
		builder.add("app_key", app_key);
		builder.add("access_token", access_token);
		builder.add("app_secret_key", app_secret_key);
		builder.add("api_name", "start");
		String param = "access_token" + access_token + "api_name"
				+ "start" + "app_key" + app_key + "app_secret_key"
				+ app_secret_key + "id" + id;
		param = Md5Encode.getMD5(param);
		builder.add("sign", param);
		final Request request = new Request.Builder()
		.url(start_url)
		.post(builder.build())
		.build();
		
		// onResponse is reached for any HTTP status, so an error page is still parsed as JSON and
		// fails through the JSONException branch.
		okHttpClient.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String resultStr = response.body().string();
					JSONObject result = new JSONObject(resultStr);
					String msg = result.getString("msg");
					if(result.getString("code").equals("200")){
						JSONObject dataobj = result.getJSONObject("data");
						callback.OnSuccess(dataobj.toString());
					}else{
						callback.OnFail(msg);
					}
				} catch (JSONException e) {
					callback.OnFail(e.getMessage());
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Request failedRequest, IOException error) {
				// Called when the request could not be completed, for example when the connection
				// fails.
				callback.OnFail(error.getMessage());
			}
		});
	}
	
	
	/**
	 * 结束直播
	 * 
	 * @param id
	 *            活动Id
	 * @param app_key
	 *            唯一标识
	 * @param app_secret_key
	 *            密钥
	 * @param callback
	 *            请求回调接口
	 */
	public static void stop(final String id, final String app_key,
			final String app_secret_key,final String access_token, final ReqCallback callback) {
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key)
				|| TextUtils.isEmpty(app_secret_key)) {
			return;
		}

		Thread th = new Thread() {
			public void run() {
				try {

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(stop_url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("id", id));
					nvps.add(new BasicNameValuePair("app_key", app_key));
					nvps.add(new BasicNameValuePair("access_token", access_token));
					nvps.add(new BasicNameValuePair("app_secret_key",
							app_secret_key));
					nvps.add(new BasicNameValuePair("api_name", "stop"));
					// Same signing scheme as start, with "stop" as the api_name value both in the
					// form and inside the signed string.
					String param = "access_token" + access_token + "api_name"
							+ "stop" + "app_key" + app_key + "app_secret_key"
							+ app_secret_key + "id" + id;
					param = Md5Encode.getMD5(param);
					nvps.add(new BasicNameValuePair("sign", param));
					post.setEntity(new UrlEncodedFormEntity(nvps));

					HttpResponse response = httpclient.execute(post);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instreams = entity.getContent();
						String str = convertStreamToString(instreams);
						JSONObject result = new JSONObject(str);
						String msg = result.getString("msg");
						if(result.getString("code").equals("200")){
							// On success the server's "msg" is passed to OnSuccess, not a data
							// object, because no data is read for stop.
							callback.OnSuccess(msg);
						}else{
							callback.OnFail(msg);
						}
					}
				} catch (Exception e) {
					callback.OnFail(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		th.start();
	}

	
	/**
	 * 观看直播
	 * 
	 * @param id
	 *            活动Id
	 * @param app_key
	 *            唯一标识
	 * @param app_secret_key
	 *            密钥
	 * @param callback
	 *            请求回调接口
	 */
	public static void watch(final String id, final String app_key,
			final String app_secret_key, final String name,
			final String email,final String pass, final ReqCallback callback) {
		
		// name, email and pass are not checked; a null one is concatenated into the sign as
		// "null".
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key)
				|| TextUtils.isEmpty(app_secret_key)) {
			return;
		}

		Thread th = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(watch_url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("id", id));
					nvps.add(new BasicNameValuePair("app_key", app_key));
					nvps.add(new BasicNameValuePair("app_secret_key",
							app_secret_key));
					nvps.add(new BasicNameValuePair("name", name));
					nvps.add(new BasicNameValuePair("email", email));
					nvps.add(new BasicNameValuePair("pass", pass));
					nvps.add(new BasicNameValuePair("api_name", "watch"));
					// The watch signature covers api_name, app_key, app_secret_key, email, id,
					// name and pass in alphabetical order and has no access_token.
					String param = "api_name"
							+ "watch" + "app_key" + app_key + "app_secret_key"
							+ app_secret_key + "email" + email + "id" + id + "name" + name + "pass"+pass;
					param = Md5Encode.getMD5(param);
					nvps.add(new BasicNameValuePair("sign", param));
					post.setEntity(new UrlEncodedFormEntity(nvps));

					HttpResponse response = httpclient.execute(post);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instreams = entity.getContent();
						String str = convertStreamToString(instreams);
						JSONObject result = new JSONObject(str);
						String msg = result.getString("msg");
						if(result.getString("code").equals("200")){
							JSONObject dataobj = result.getJSONObject("data");
							callback.OnSuccess(dataobj.toString());
						}else{
							callback.OnFail(msg);
						}
					}
				} catch (Exception e) {
					callback.OnFail(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		th.start();
	}
	
	
	/**
	 * Posts only the room id, with no signature, and returns the "hls" string found under
	 * data.videourl.
	 */
	public static void getDirectUrl(final String roomid, final ReqCallback callback){
		if (TextUtils.isEmpty(roomid)) {
			return;
		}
		Thread th = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(watch_direct_hls_url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("id", roomid));
					post.setEntity(new UrlEncodedFormEntity(nvps));
					HttpResponse response = httpclient.execute(post);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream instreams = entity.getContent();
						String str = convertStreamToString(instreams);
						JSONObject result = new JSONObject(str);
						String msg = result.getString("msg");
						if(result.getString("code").equals("200")){
							JSONObject dataobj = result.getJSONObject("data");
							JSONObject videoobj = dataobj.getJSONObject("videourl");
							// optString yields an empty string when "hls" is absent, so OnSuccess
							// can receive "" rather than failing.
							String hlsurl = videoobj.optString("hls");
							callback.OnSuccess(hlsurl);
						}else{
							callback.OnFail(msg);
						}
					}
				} catch (Exception e) {
					callback.OnFail(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		th.start();
	}
	
	
	/**
	 * Asks the playback endpoint for an on-demand URL of the room, using method "appvod".
	 */
	public static void getVideoUrl(final String roomid, final ReqCallback callback){
		if(TextUtils.isEmpty(roomid))
			return;
		
		Thread th = new Thread() {
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(watch_playback_hls_url);
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			        nvps.add(new BasicNameValuePair("method", "appvod"));  
			        nvps.add(new BasicNameValuePair("roomid", roomid));  
			        post.setEntity(new UrlEncodedFormEntity(nvps));  
			        
			        HttpResponse response = httpclient.execute(post);  
			        HttpEntity entity = response.getEntity();
			        if(entity!=null){
			        	InputStream instreams = entity.getContent();
						String str = convertStreamToString(instreams);
						JSONObject result = new JSONObject(str);
						String msg = result.getString("msg");
						// This endpoint signals success with code "0", unlike the "200" checked by
						// the other requests.
						if(result.getString("code").equals("0")){
							JSONArray dataarr = result.getJSONArray("data");
							// Only the first entry of "data" is used; an empty array throws
							// JSONException and reaches OnFail.
							JSONObject dataobj = dataarr.getJSONObject(0);
							String url = dataobj.getString("url");
							callback.OnSuccess(url);
						}else{
							callback.OnFail(msg);
						}
			        }
				} catch (Exception e) {
					e.printStackTrace();
					callback.OnFail(e.getMessage());
				}
			}
		};
		th.start();
		
	}

	
	
	/**
	 * Reads the whole stream as text with the platform default charset and always closes it, even
	 * after a read error.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n", so "a\nb" comes back as
				// "a\nb\n"; JSON parsing ignores the extra whitespace.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Receives each request's outcome: exactly one of these runs per request that gets a response,
	 * and neither runs when the arguments fail the emptiness check.
	 */
	public interface ReqCallback {
		void OnSuccess(String data);
		void OnFail(String msg);
	}
	
	/**
	 * As a non-static inner class, Attend needs an enclosing ZReqEngine instance to be created. It
	 * holds one socket between attend and disAttend.
	 */
	public class Attend{
		private String server;
		private String token;
		private Socket mSocket;	
		
		public Attend(String server, String token){
			this.server = server;
			this.token = token;
		}
		
		public void attend(){
			if(TextUtils.isEmpty(server) || TextUtils.isEmpty(token)){
				return;
			}
			IO.Options options = new IO.Options();
			try {
				// The token is sent as the connection's query string.
				options.query = "token=" + token;
				// WebSocket is tried first, with HTTP long-polling as the alternative; forceNew
				// gives each attend call its own connection instead of a shared one.
				options.transports = new String[]{"websocket", "polling"};
				options.forceNew = true;
				mSocket = IO.socket(server, options);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			if (mSocket != null) {
				mSocket.on("login", onLogin);
				// Calling attend again without disAttend replaces mSocket, and the earlier socket
				// is no longer reachable from this object.
				mSocket.connect();
			}
		}
		
		public void disAttend(){
			if(mSocket!=null){
				// Clearing the reference lets a later attend build a fresh socket.
				mSocket.disconnect();
				mSocket = null;
			}
		}
			
			/**
			 * This field is initialised when Attend is constructed, so it is already set by the
			 * time attend registers it.
			 */
			private Emitter.Listener onLogin = new Emitter.Listener() {
				@Override
				public void call(final Object... args) {
					// Treats the first argument of the "login" event as a String; a non-string
					// payload throws ClassCastException here.
					final String data = (String)args[0];
				}				
			};
	}
}
