/*
 * Posts a query string to a web service and falls back to a cached reply when the device is
 * offline. The query is passed through EncrpytionHelper.encryptString, Base64-encoded without line
 * wraps, and sent as the single form field qs. Each reply is stored in a file in the app's
 * external files directory, named from Helper.MD5_Hash of the URL plus query, so the same request
 * made offline reads back the last reply.
 */
package com.solrenor.fimtrial.Helpers;

import android.util.Base64;
import android.util.Log;

import com.solrenor.fimtrial.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WSHelper {
	
	public static String queryWebserviceWithQueryString(String wsUrl, String qs)
	{
		String result = "";
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		
		try
        {
			File wsCacheDir = new File(MainActivity.getActivity().getExternalFilesDir(null) + File.separator + MainActivity.WSCACHEDIR);
			
			if(!wsCacheDir.exists())
            	wsCacheDir.mkdirs();
			
			// The leading dot makes this a hidden file name. Identical wsUrl and qs pairs map to
			// the same cache file, so a newer reply overwrites the older one.
			String wsCacheFilename = wsCacheDir + File.separator + "." + Helper.MD5_Hash(wsUrl + qs);
			File cacheFile = new File(wsCacheFilename);
			
			boolean isOnline = Helper.isOnline();
			
            if(isOnline)
            {
				byte[] datas = EncrpytionHelper.encryptString(qs.getBytes());
				
				byte[] datas64 = Base64.encode(datas, Base64.NO_WRAP);
				String datasString = new String(datas64);

				HttpClient httpclient = new DefaultHttpClient();
				
				HttpParams params = httpclient.getParams();
				//Set the time out in milliseconds until a connection is established
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				//Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(params, 5000);

				HttpPost httppost = new HttpPost(wsUrl);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("qs", datasString));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				//Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				StringBuilder content = new StringBuilder();
				String line;
				// Lines are joined without separators, so a multi-line reply loses its line
				// breaks, and the body is decoded with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			    while ((line = reader.readLine()) != null) {
			        content.append(line);
			    }
			    
			    result = content.toString();
			    
			    //Store the response in the cache
			    writer = new BufferedWriter(new FileWriter(cacheFile));
				// The reply is cached whatever the HTTP status was, and closing the writer in
				// finally flushes it to disk.
				writer.write(result);
            }
            else
            {
            	// When the device is offline and there is no cache file, nothing is read and the
            	// method returns "".
            	if(cacheFile.exists())
            	{
            		StringBuilder content = new StringBuilder();
            		String line;
            		
            		reader = new BufferedReader(new FileReader(cacheFile));
            		while ((line = reader.readLine()) != null) {
    			        content.append(line);
    			    }
            		
            		if(reader != null)
            			reader.close();
            		
            		//Returns cache content
            		return content.toString();
            	}
            }
        }
		catch(Exception e)
        { 
            // Any failure, including a connect or read timeout after 5000 ms, is only logged. The
            // method then returns result, which is "" unless the reply had already been read
            // before the failure.
            Log.d(MainActivity.APP_LOG_ID,"Error contacting WS: " + e.getLocalizedMessage(), e);
        }
		finally
        {
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				Log.e(MainActivity.APP_LOG_ID, "Cannot close buffer");
			}
		}

		return result;
	}
}
