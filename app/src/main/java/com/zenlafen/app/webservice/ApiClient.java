/*
 * Builds, once per process, the Retrofit client that every API call shares. It uses an OkHttp
 * client with 90-second connect and read timeouts and an interceptor that stamps each request with
 * form and device headers plus a bearer token. A scalars converter makes responses arrive as raw
 * Strings.
 */
package com.zenlafen.app.webservice;

import android.content.Context;
import android.util.Log;

import com.zenlafen.app.util.QRPrefs;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    /**
     * Retrofit requires a base URL ending in "/", and the ApiInterface paths are relative to it,
     * so an override of this property must keep the trailing slash.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://backend.example/api/v1/");
    private static Retrofit retrofit = null;

    public static Retrofit getClient(Context context) {
        if (retrofit == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.connectTimeout(90, TimeUnit.SECONDS);
            httpClient.readTimeout(90, TimeUnit.SECONDS);

            // The interceptor reads QRPrefs on every request, so a token saved after login takes
            // effect without rebuilding the client.
            httpClient.addInterceptor(chain -> {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("device_token", QRPrefs.getInstance(context).getDeviceToken())
                        .header("device_type", "A")
                        .header("app_info", "aaaa")
                        .header("device_info", "aaaa")
                        .header("device_id", "asasasa");
                Log.e("TAG", "getClient: " + (QRPrefs.getInstance(context).getToken().equals("") ? "no token" : "token set"));
                // An empty stored token, which is the getter's default, means no Authorization
                // header is sent at all.
                if (!QRPrefs.getInstance(context).getToken().equals("")){
                    requestBuilder.header("Authorization", "Bearer "+QRPrefs.getInstance(context).getToken());
                }
                Request request = requestBuilder.build();
                return chain.proceed(request);
            });
            OkHttpClient client = httpClient.build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();

        }
        return retrofit;
    }
}
