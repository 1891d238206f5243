/*
 * Sends the signed-in user's Firebase messaging token to the server, or asks the server to drop
 * it, through blocking HttpURLConnection calls authorized with the session user's bearer token, so
 * both methods must run off the main thread. Both share one response pattern: read the body from
 * the input or error stream by status, and on a 401 carrying the expired-token error call
 * HttpUtils.authenticate; IOExceptions are logged and not rethrown.
 */
package com.jalbevo.lss.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jalbevo.lss.db.User;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseTokenUtil {
	
	
	private static final String TAG = "FirebaseTokenUtil";
	
	public FirebaseTokenUtil() {
	}
	
	/**
	 * Posts fcmToken as a form-encoded body; the method returns nothing, so callers cannot tell
	 * success from failure.
	 */
	public void registerFirebaseRegKeyWithServer(final Context context, final String regKey) {

		Log.d(TAG, "registerFirebaseRegKeyWithServer called ..." + regKey);

		if(regKey == null) {
			return;
		}

		final User user = SessionUtils.getUser(context);
		if(user == null) {
			return;
		}
		Map<String, String> map =	new HashMap<String, String>() {{
				put("fcmToken", regKey);
			}};

		try {
			Uri.Builder builder = new Uri.Builder();
			// Each entry is appended as a query parameter and then removed, leaving the map empty;
			// getEncodedQuery then yields the percent-encoded body, for example fcmToken=abc%3A123
			// for the token abc:123.
			Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> element = iterator.next();

				builder.appendQueryParameter(element.getKey(), 	element.getValue());
				iterator.remove();
			}
			String query = builder.build().getEncodedQuery();


			Log.d(TAG, "before url formation " );
			URL url = new URL(Constants.EndPoints.REG_FIREBASE_ID_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty ("Authorization", "Bearer " +  user.getToken());
			conn.setRequestProperty("source-system", "Android");
			conn.setRequestProperty("channel",   "LssApp");
			conn.setRequestProperty("User-Agent",   "");

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");

			conn.setDoInput(true);
			// setDoOutput(true) must be set before getOutputStream, which opens the connection
			// implicitly.
			conn.setDoOutput(true);

			OutputStream os = new BufferedOutputStream(conn.getOutputStream());

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			Log.d(TAG, " before response code: " );
			Log.d(TAG, " responseCode : " + conn.getResponseCode() );
			// Statuses below 400 are read from getInputStream and others from getErrorStream,
			// because getInputStream throws for error statuses; getResponseCode is cached after
			// the first call, so the repeated calls send nothing more.
			String result = HttpUtils.getResultsFromStream(conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn
					.getInputStream() : conn.getErrorStream());



			Log.d(TAG, "result ..." + result );

			if(conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				if ( conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {

					// Only a 401 whose error matches Constants.EXPIRED_TOKEN triggers
					// HttpUtils.authenticate; this call does not retry the request afterwards.
					if(Constants.EXPIRED_TOKEN.equals(JsonUtils.getError(result))) {
						HttpUtils.authenticate(context);
					} else {
					Log.e(TAG, "result ..." + result ); }
					Log.d(TAG, "result ..." + result ); }
				else {
					JsonUtils.getError(result);
				}
			}




		} catch (IOException e) {
			// The exception goes to both the app logger and logcat; the caller sees no failure.
			LoggerUtils.log(TAG, e);
			Log.e(TAG, "error occurred in updateFirebaseRegKey " , e);
		}
		
		
	}
	 /**
	  * Asks the server to remove the token with a bodiless GET using the same headers; returns
	  * early when no session user exists, since the bearer token comes from that user.
	  */
	 public void removeFirebaseRegKeyFromServer( final Context context) {
		     
		     	Log.d(TAG, "removeFirebaseRegKeyFromServercalled ..." );
 				final User user =	SessionUtils.getUser(context);

		     	Log.d(TAG, "user obj : " +  user );
		     	if(user == null) {
		     		return;
				}

			 try {

			 	Log.d(TAG, "before url formation " );
				 URL url = new URL(Constants.EndPoints.REMOVE_FIREBASE_ID_URL);
				 HttpURLConnection conn;
				 conn = (HttpURLConnection) url.openConnection();
				 conn.setRequestProperty ("Authorization", "Bearer " +  user.getToken());
				 conn.setRequestProperty("source-system", "Android");
				 conn.setRequestProperty("channel",   "LssApp");
				 conn.setRequestProperty("User-Agent",   "");

				 conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				 conn.setRequestMethod("GET");
				 conn.connect();
			 	Log.d(TAG, " before response code: ");
				 Log.d(TAG, " responseCode : " + conn.getResponseCode() );
				 String result = HttpUtils.getResultsFromStream(conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn
						 .getInputStream() : conn.getErrorStream());



				 Log.d(TAG, "result ..." + result );

				 if(conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					 if ( conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {

						 if(Constants.EXPIRED_TOKEN.equals(JsonUtils.getError(result))) {
							 HttpUtils.authenticate(context);
						 } else {
							 Log.e(TAG, "result ..." + result ); }
						 Log.d(TAG, "result ..." + result ); }
					 else {
						 JsonUtils.getError(result);
					 }
				 } else {

					 JsonUtils.isSuccess(result);
					 Log.d(TAG, "result ..." + result );
				 }







			 } catch (IOException e) {
				 LoggerUtils.log(TAG, e);
				 Log.e(TAG, "error occurred in removeFirebaseRegKeyFromServer" , e);
			 }
	}

	
}
