/*
 * Static helpers that fetch text from a URL, turn a JSON reply into Produkt objects, and read an
 * input stream into a string. Failures are swallowed and show only in the return value: null, a
 * shorter list, or the text read so far.
 */
package se.lorsania.faktum.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lorsania.faktum.android.data.Produkt;

public class Utils {
	private static final String TAG = "(*) Nordblad Util";
	private static final boolean DEBUG = false;
	
	public static String stringFromUrl(String surl) {
		String data = null;
		InputStream is = null;
		try {
            URL url = new URL(surl);
            is = (InputStream) url.getContent();
            // The "\\A" delimiter matches only the start of input, so next() returns the whole
            // stream as one token. An empty stream throws, which is caught and gives null.
            data = new Scanner(is).useDelimiter("\\A").next();
        } catch (Exception e) {
        	Log.e(TAG, " Error loading data from server.");
        } finally {
        	try {
        		if (is != null)
        			is.close();
        	} catch (IOException e) {
        	}
        }
		
		return data;
	}
	
	/**
	 * Expects an object with a "produkter" array. Malformed JSON or a missing array gives an empty
	 * list, and an entry that fails to parse stops the loop, keeping the products read before it.
	 */
	public static List<Produkt> parseJson(String data) {
		List<Produkt> prodList = new ArrayList<Produkt>();
		
		try {
			JSONObject json = new JSONObject(data);
			
			JSONArray prodJson = json.getJSONArray("produkter");
			
			for(int count = 0; count < prodJson.length(); count++) {
				JSONObject prodObj = prodJson.getJSONObject(count);
				prodList.add(new Produkt(prodObj));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return prodList;
	}
	
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, gets a trailing newline, so "ok" becomes
				// "ok\n". readLine drops the original line endings, so CRLF becomes LF.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here, so callers must not read from it again.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
