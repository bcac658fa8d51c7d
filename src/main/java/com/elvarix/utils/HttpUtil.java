/*
 * Sends one POST request on a background thread and delivers the response text to an optional
 * callback on the UI thread. The constructor picks the mode: a string body sent as JSON, or a byte
 * array sent as an octet stream whose response is decrypted with key through CryptoUtil. Failures
 * and non-200 replies are replaced by a fixed error JSON. A result that DataExchangeUtil reports
 * as a token error logs the user out and opens LoginActivity instead of reaching the callback.
 */
package com.elvarix.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil extends AsyncTask<String, Integer, String> {
	private String urlString=null;
	private String uploadString="";
	private byte[] sendBytes;
	private String key;
	
	private static String PidForLinkError=null;
	
	boolean isBytesMode = false;
	OnReceivedDataFromHttpUtil activity=null;
	/**
	 * With only a URL, the body is the empty uploadString and JSON mode is used.
	 */
	public HttpUtil(String url){
		this.urlString=url;
	}
	public HttpUtil(String url,String uploadString){
		this.urlString=url;
		this.uploadString=uploadString;
		isBytesMode = false;
	}
	public HttpUtil(String url,String uploadString,OnReceivedDataFromHttpUtil activity){
		Log.d("httpUtil", "url:"+url+"; uploadString:"+uploadString);
		this.urlString=url;
		this.uploadString=uploadString;
		isBytesMode = false;
		this.activity=activity;
	}
	public HttpUtil(String urlString, byte[] sendBytes, String key) {
		this.urlString = urlString;
		this.sendBytes = sendBytes;
		this.key = key;
		isBytesMode = true;
	}
	public HttpUtil(String urlString, byte[] sendBytes, String key, OnReceivedDataFromHttpUtil act) {
		this.urlString = urlString;
		this.sendBytes = sendBytes;
		this.key = key;
		isBytesMode = true;
		this.activity = act;
	}
	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = null;
		byte [] resultBytes;
		HttpURLConnection connection = null;
		try {
			// The execute arguments are not read; the URL comes from urlString.
			URL url = new URL(getUrlString());
			connection = (HttpURLConnection) url.openConnection();
			// Post 请求需要
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Transfer-Encoding", "identity");
			// Connecting and reading the response are each limited to 15 s.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if(isBytesMode){
				connection.setRequestProperty("Content-Length", "" + sendBytes.length);
				connection.setRequestProperty("Content-type", "application/Octet-stream");
			}else{
				// The declared length and the written body both come from getBytes() in the
				// default charset, so the two agree.
				connection.setRequestProperty("Content-Length", ""+uploadString.getBytes().length);
				connection.setRequestProperty("Content-type", "application/json");
			}
			connection.connect();
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			if(isBytesMode){
				out.write(sendBytes);
			}else{
				out.write(uploadString.getBytes());
			}
			out.flush();
			out.close();
			int statusCode = connection.getResponseCode();
			Log.d("tg", "!!!!!! HttpUtil. code: "+statusCode);
			// Only 200 counts as success; any other status gives the same error JSON as an
			// exception.
			if (statusCode == 200) {
				// 获取响应的输入流对象
				InputStream is = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] r_buf = new byte[1024];
				int byte_read = -1;
				// Reads the whole body in 1024-byte chunks into memory before decoding it.
				while ((byte_read = is.read(r_buf)) != -1) {
					buffer.write(r_buf, 0, byte_read);
				}
				if(isBytesMode){
					// 字节模式的响应需解密
					resultBytes = CryptoUtil.myDecrypt(key, buffer.toByteArray());
					// The decrypted bytes are decoded with the platform default charset.
					result = new String(resultBytes);
				}else{
					result = buffer.toString();
				}
				is.close();
			} else {
				result = assemblyConnectionErrorJson();
			}
			connection.disconnect();
		} catch (Exception e) {
			result = assemblyConnectionErrorJson();
			e.printStackTrace();
		}
		if(connection!=null)
			connection.disconnect();
		return result;
	}
	
	/**
	 * 网络访问异常的时候用，404错误
	 */
	private String assemblyConnectionErrorJson() {
		// Builds {success:false, pid, error:{code:404, description}}, the same shape whatever the
		// real failure was.
		JSONObject json=new JSONObject();
		JSONObject error=new JSONObject();
		try {
			json.put("success", false);
			json.put("pid", getPidForLinkError());
			error.put("code", 404);
			error.put("description", "当前网络服务问题，请稍候重试！");
			json.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	@Override
	protected void onPostExecute(String result) {
		Log.d("httpUtil", "返回:"+result);
		// A token error skips the callback entirely; the Intent flags start LoginActivity in a
		// fresh task with the old one cleared, which starting from the application context
		// requires.
		if(DataExchangeUtil.isTokenError(result)){
			//服务器说令牌出错
			UiHelper.toastLong(Config.getApplicationContext(), "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
			Config.setLogoutStatus(Config.getApplicationContext());
			// 通知跳转
			Intent intent = new Intent(Config.getApplicationContext(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Config.getApplicationContext().startActivity(intent);
		}else{
			if(activity!=null){
				activity.OnReceivedData(result);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	protected void onPreExecute(Integer... progress) {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate();
	}
	/**
	 * Lazily fills a process-wide value; because the UUID is name-based, every computation yields
	 * the same string, so concurrent first calls agree.
	 */
	public static String getPidForLinkError() {
		if(PidForLinkError==null)
			PidForLinkError = DuidUtil.getUUIDFromSeed("SampleAppLinkError");
		return PidForLinkError;
	}
}
