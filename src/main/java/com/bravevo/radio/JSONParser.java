package com.bravevo.radio;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Makes the request on the calling thread and returns the body as a JSONObject. A failed
	 * request or a body that is no JSON object gives an empty JSONObject, so callers take their
	 * JSONException path.
	 */
	public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {

		//for GET the params go in the query
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (method.equals("GET")) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
			connection.setRequestMethod(method);
			// For an error status such as 404, getInputStream throws IOException, which ends in
			// the empty JSONObject below.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line).append('\n');
				}
				return new JSONObject(body.toString());
			} finally {
				// This runs after the reader has closed, on both a successful return and a parse
				// failure.
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			Log.e("JSON", "Request to " + url + " failed: " + e);
			return new JSONObject();
		}
	}
}
