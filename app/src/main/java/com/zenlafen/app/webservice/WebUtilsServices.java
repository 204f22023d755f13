/*
 * Runs one backend request per constructed object. The constructor checks connectivity and picks a
 * call method by a type string. That method shows a non-cancelable progress dialog, encodes the
 * JSON request, enqueues it on the shared Retrofit client and reports the decoded JSON or the
 * failure to the listener. The offline case and unusable replies go through fail, which toasts
 * before notifying, while Retrofit transport failures reach the listener without a toast. Retrofit
 * on Android delivers callbacks on the main thread, so the dialog and toasts are handled there.
 */
package com.zenlafen.app.webservice;

import android.content.Context;
import android.util.Log;

import com.zenlafen.app.R;
import com.zenlafen.app.util.AppUtil;
import com.zenlafen.app.util.MyCustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebUtilsServices {
    private static final String TAG = "WebUtilsServices";
    /**
     * Set in the constructor only after the connectivity check, so it stays null on the offline
     * path; the call methods run only after it is set.
     */
    private ApiInterface apiInterface;
    public static final String DEVICE_ID = "device-id";

    /**
     * Constructing the object is what sends the request; the enqueued callback holds the dialog
     * and listener it needs, so callers need not keep the instance.
     */
    public WebUtilsServices(Context con, String type, JSONObject jsonObject, GetResponseWebServicesListener listener) {
        // When offline, getFailure runs synchronously, before this constructor returns, and no
        // client is built.
        if (!AppUtil.Companion.isNetworkConnected(con)) {
            fail(con, listener, con.getString(R.string.internet_connection_not_available));
            return;
        }
        // Each instance makes its own ApiInterface proxy from the single Retrofit client, so
        // headers and timeouts are shared.
        apiInterface = ApiClient.getClient(con).create(ApiInterface.class);
        // Matching is exact and case-sensitive; a null or unknown type sends nothing, shows no
        // dialog and leaves the listener uncalled.
        if ("login".equals(type)) {
            callLoginApi(con, jsonObject, listener);
        }
        else if ("verify".equals(type)) {
            callVerifyApi(con, jsonObject, listener);
        }
        else if ("register".equals(type)) {
            callRegisterApi(con, jsonObject, listener);
        }
        else if ("resend".equals(type)) {
            callResendOtpApi(con, jsonObject, listener);
        }
        else if ("logout".equals(type)) {
            callLogoutApi(con, jsonObject, listener);
        }

    }





    /** Toasts the message and hands it to the listener as the request's failure. */
    private static void fail(Context context, GetResponseWebServicesListener listener, String message) {
        AppUtil.Companion.showToast(context, message);
        // Wrapping the message in a plain Throwable lets callers read it with getMessage, as they
        // would for a Retrofit failure.
        listener.getFailure(new Throwable(message));
    }

    /**
     * Shows a blocking progress dialog and posts the encoded JSON to user/login. The decoded reply
     * goes to the listener as a JSONObject; a null body or a reply that is not JSON is toasted and
     * goes to getFailure. The other call methods repeat this flow and differ only in endpoint.
     */
    private void callLoginApi(Context context, JSONObject request_json, GetResponseWebServicesListener listener) {
        MyCustomProgressDialog pg;
        pg = new MyCustomProgressDialog(context);
        // Because the dialog cannot be cancelled, it stays up until onResponse or onFailure
        // dismisses it; both callbacks dismiss first, so a listener that throws cannot leave it
        // showing.
        pg.setCancelable(false);
        if (!pg.isShowing())
            pg.show();
        // ParseData2Send transforms the JSON text before it is sent as the "data" field, and
        // replies are passed through getJsonResult before parsing.
        String encodedReq = AppUtil.Companion.ParseData2Send(request_json.toString());
        apiInterface. callLoginAPI(encodedReq).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pg.dismiss();
                // Retrofit gives a null body for non-2xx responses; that falls through to the
                // failure below.
                if (response.body() != null) {
                    String root = response.body();
                    // Logs the Response's summary (status, message, URL), not the body.
                    Log.e(TAG, "onResponse:  ---> " + response);

                    try {
                        // The decoded reply is not logged, as it holds the session token. A
                        // JSONException falls through to the failure below.
                        JSONObject jsonObject = new JSONObject(AppUtil.Companion.getJsonResult(context, root));
                        // The return skips the generic failure, so a successful parse calls
                        // getResponse alone; a runtime exception thrown inside getResponse
                        // propagates out of onResponse.
                        listener.getResponse(jsonObject);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A top-level JSON array or plain text also lands here, since JSONObject requires
                // an object.
                fail(context, listener, context.getString(R.string.something_went_wrong));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pg.dismiss();
                // The Throwable from Retrofit, such as a timeout after the 90-second limits, goes
                // to the listener unchanged and no toast is shown.
                listener.getFailure(t);

                Log.e(TAG, "getFailure: " + t.getMessage());

            }
        });
    }
    /**
     * Same flow as callLoginApi, posting to user/register.
     */
    private void callRegisterApi(Context context, JSONObject request_json, GetResponseWebServicesListener listener) {
        MyCustomProgressDialog pg;
        pg = new MyCustomProgressDialog(context);
        pg.setCancelable(false);
        if (!pg.isShowing())
            pg.show();
        String encodedReq = AppUtil.Companion.ParseData2Send(request_json.toString());
        apiInterface.callRegisterAPI(encodedReq).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pg.dismiss();
                if (response.body() != null) {
                    String root = response.body();
                    Log.e(TAG, "onResponse:  ---> " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(AppUtil.Companion.getJsonResult(context, root));
                        listener.getResponse(jsonObject);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fail(context, listener, context.getString(R.string.something_went_wrong));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pg.dismiss();
                listener.getFailure(t);

                Log.e(TAG, "getFailure: " + t.getMessage());

            }
        });
    }


    /**
     * Same flow, posting to user/register_otp_verify through callVerifyOtpAPI.
     */
    private void callVerifyApi(Context context, JSONObject request_json, GetResponseWebServicesListener listener) {
        MyCustomProgressDialog pg;
        pg = new MyCustomProgressDialog(context);
        pg.setCancelable(false);
        if (!pg.isShowing())
            pg.show();
        String encodedReq = AppUtil.Companion.ParseData2Send(request_json.toString());
        apiInterface.callVerifyOtpAPI(encodedReq).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pg.dismiss();
                if (response.body() != null) {
                    String root = response.body();
                    Log.e(TAG, "onResponse:  ---> " + response);

                    try {
                        JSONObject jsonObject = new JSONObject(AppUtil.Companion.getJsonResult(context, root));
                        listener.getResponse(jsonObject);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fail(context, listener, context.getString(R.string.something_went_wrong));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pg.dismiss();
                listener.getFailure(t);

                Log.e(TAG, "getFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Same flow, posting to user/resend_otp.
     */
    private void callResendOtpApi(Context context, JSONObject request_json, GetResponseWebServicesListener listener) {
        MyCustomProgressDialog pg;
        pg = new MyCustomProgressDialog(context);
        pg.setCancelable(false);
        if (!pg.isShowing())
            pg.show();
        String encodedReq = AppUtil.Companion.ParseData2Send(request_json.toString());
        apiInterface. callResendOtpAPI(encodedReq).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pg.dismiss();
                if (response.body() != null) {
                    String root = response.body();
                    Log.e(TAG, "onResponse:  ---> " + response);
                    // Unlike login, this logs the decoded reply, so getJsonResult runs twice on
                    // the same body, once for the log and once for parsing.
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.Companion.getJsonResult(context, root));

                    try {
                        JSONObject jsonObject = new JSONObject(AppUtil.Companion.getJsonResult(context, root));
                        listener.getResponse(jsonObject);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fail(context, listener, context.getString(R.string.something_went_wrong));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pg.dismiss();
                listener.getFailure(t);

                Log.e(TAG, "getFailure: " + t.getMessage());

            }
        });
    }

    /**
     * Same flow, posting to user/logout; this method does not clear QRPrefs, so the stored token
     * is still sent until the caller clears it.
     */
    private void callLogoutApi(Context context, JSONObject request_json, GetResponseWebServicesListener listener) {
        MyCustomProgressDialog pg;
        pg = new MyCustomProgressDialog(context);
        pg.setCancelable(false);
        if (!pg.isShowing())
            pg.show();
        String encodedReq = AppUtil.Companion.ParseData2Send(request_json.toString());
        apiInterface. callLogoutAPI(encodedReq).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pg.dismiss();
                if (response.body() != null) {
                    String root = response.body();
                    Log.e(TAG, "onResponse:  ---> " + response);
                    // As in callResendOtpApi, the decoded reply is logged before it is parsed.
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.Companion.getJsonResult(context, root));

                    try {
                        JSONObject jsonObject = new JSONObject(AppUtil.Companion.getJsonResult(context, root));
                        listener.getResponse(jsonObject);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fail(context, listener, context.getString(R.string.something_went_wrong));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pg.dismiss();
                listener.getFailure(t);

                Log.e(TAG, "getFailure: " + t.getMessage());

            }
        });
    }

}
