/*
 * Runs on an IntentService worker thread: it reads a URL, a query string and a flag from the
 * incoming intent, then prepareMessage encrypts the query string and hands it to sendMessage,
 * which POSTs it. The encrypted bytes go out Base64-encoded as a single form field named "qs". The
 * response body is read line by line, and then the client's connection manager is shut down. Any
 * exception in either step ends the send silently, and nothing is reported back to the caller.
 */
package com.solrenor.fimtrial.Stats;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import com.solrenor.fimtrial.Helpers.EncrpytionHelper;

import java.io.BufferedReader;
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

public class EncryptedPostIntent extends IntentService
{
    /**
     * Extra keys that callers such as StatsEngine use to fill the intent; they must match the keys
     * read in onHandleIntent.
     */
    public static final String PARAM_IN_URL = "url";

    public static final String PARAM_IN_QS = "qs";

    public static final String PARAM_IN_REQUIRED = "required";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public EncryptedPostIntent()
    {
        super("encrypterPostIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra(PARAM_IN_URL);
        String qs = intent.getStringExtra(PARAM_IN_QS);
        // Defaults to false when the caller did not put this extra.
        Boolean required = intent.getBooleanExtra(PARAM_IN_REQUIRED, false);
        prepareMessage(url, qs, required);

    }

    private static void prepareMessage(String url, String qs, Boolean requiredMessage)
    {
        try
        {
            // The bytes come from the platform default charset. NO_WRAP keeps the Base64 text on
            // one line, so no newlines end up inside the form value. A null qs throws here and the
            // catch below drops the message.
            byte[] datas64 = Base64.encode(EncrpytionHelper.encryptString(qs.getBytes()), Base64.NO_WRAP);
            String datasString = new String(datas64);

            sendMessage(datasString, url, requiredMessage);

        } catch (Exception e)
        {
        }
    }

    private static void sendMessage(String datasString, String url, Boolean requiredMessage)
    {
        try
        {
            // An empty URL or empty encoded data means no request is made; a null URL throws and
            // is absorbed by the catch.
            if (url.length() < 1 || datasString.length() < 1)
            {
                // Nothing to send
            } else
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("qs", datasString));
                // UrlEncodedFormEntity percent-encodes the value, so Base64 characters such as
                // '+', '/' and '=' reach the server intact.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);

                StringBuilder total = new StringBuilder();
                // readLine strips line breaks, so the collected body is the lines joined with no
                // separators.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = rd.readLine()) != null)
                {
                    total.append(line);
                }
                rd.close();
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e)
        {
        }
    }

}
