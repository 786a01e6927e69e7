/*
 * Uploads locally collected stats to a remote server at most once per day, and only when the user
 * has opted in. start checks Settings.isDataOptIn before launching the service. onHandleIntent
 * checks a timestamp in private preferences, turns Database.getStats into a JSON body via
 * getRequestStr, signs the body bytes with getSignature and posts them. The stats are cleared only
 * after an HTTP 200 response.
 */
package com.ralvavo.remindit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.ralvavo.utils.TimeUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerService extends IntentService {
	private static final String PREFS_NAME = "ServerService";
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	private static final long MIN_UPDATE_DELAY = 24 * 60 * 60 * 1000; // 1 day

	private static final String SERVER_URL = "https://app-server.example/app";

	private static final String SECRET_KEY = "YOUR_SECRET_KEY";
	private final static String SIGN_ALGORITHM = "HmacSHA1";

	public static void start(Context context) {
		if (Settings.isDataOptIn(context))
			context.startService(new Intent(context, ServerService.class));
	}

	public ServerService() {
		super("ServerService");
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long lastUpdateTime = prefs.getLong("last_update_time", 0);
		long currentTime = TimeUtils.getNow().getTime();

		// Before any time has been saved, lastUpdateTime is 0, so the first run passes this check.
		if (currentTime - lastUpdateTime < MIN_UPDATE_DELAY)
			return;

		// The time is saved before the request, so a failed upload waits another full day before
		// the next attempt.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("last_update_time", currentTime);
		editor.commit();

		Database db = new Database(this);
		try {
			URL url = new URL(SERVER_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			String reqStr = getRequestStr(db);
			byte[] reqData = reqStr.getBytes("utf-8");

			// The HMAC is computed over the same UTF-8 bytes that are written below, so the header
			// matches the body.
			String signature = getSignature(reqData);
			conn.setRequestProperty("signature", signature);

			OutputStream os = conn.getOutputStream();
			os.write(reqData);
			os.flush();

			if (conn.getResponseCode() == 200)
				db.clearStats();
			else
				Log.w(getClass().getName(), "Response code " + conn.getResponseCode());
		} catch (Exception e) {
			Log.w(getClass().getName(), e);
		} finally {
			db.close();
		}
	}

	private String getSignature(byte[] data) {
		// If any step throws, s stays null and null is returned.
		String s = null;
		try {
			byte[] keyBytes = SECRET_KEY.getBytes("utf-8");

			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, SIGN_ALGORITHM);
			Mac mac = Mac.getInstance(SIGN_ALGORITHM);
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(data);
			s = String.valueOf(Base64Coder.encode(rawHmac));
		} catch (Exception e) {
		}

		return s;
	}

	private String getRequestStr(Database db) throws JSONException {
		JSONObject reqObj = new JSONObject();
		List<JSONObject> stats = db.getStats();
		reqObj.put("stats", new JSONArray(stats));

		return reqObj.toString();
	}
}
