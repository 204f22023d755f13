/*
 * Requests a password reset for the text typed by the user and, on success, moves to OTP
 * verification. The button handler rejects blank input with a toast and otherwise calls
 * callForgotPasswordApi. That call sends the trimmed text encoded by AppUtil.ParseData2Send while
 * a non-cancellable progress dialog blocks the screen. The reply is decoded with
 * AppUtil.getJsonResult and handed to parseData, which either starts VerifyOtpActivity or shows
 * the server message.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity() {
    var context: Context = this@ForgotPasswordActivity
    var TAG: String = "ForgotPasswordActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        initialize()
    }

    private fun initialize() {
        clickListeners()
    }

    private fun clickListeners() {
        findViewById<TextView>(R.id.btResetPassword).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.etEmailMobile).text.toString()
            // Input made only of whitespace counts as empty, matching the trim applied when the
            // request is built.
            if (mobile.trim().length == 0) {
                AppUtil.showToast(context, getString(R.string.please_enter_email_mobile))
            } else {
                callForgotPasswordApi()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun callForgotPasswordApi() {
        val jsonObject = JSONObject()
        // Whatever the field holds is sent under the key email.
        jsonObject.put(
            "email",
            "" + findViewById<EditText>(R.id.etEmailMobile).text.toString().trim()
        )


        if (AppUtil.isNetworkConnected(context)) {
            val apiService = ApiClient.getClient(context)
                .create(ApiInterface::class.java)

            val progressDialog = MyCustomProgressDialog(context)
            progressDialog.setCancelable(false)
            if (!progressDialog.isShowing)
                progressDialog.show()

            Log.e(TAG, ":request_json =  ---> $jsonObject")
            val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
            Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

            val call = apiService.callForgotPasswordAPI(encodedReq)
            call.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // The dialog is closed before the body is checked, so a null body or bad JSON
                    // leaves the user on this screen with no message.
                    progressDialog.dismiss()
                    if (response.body() != null) {
                        val result = response.body()
                        Log.e(TAG, "onResponse:  ---> $response")
                        Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, result))
                        try {
                            val decodedResult =
                                AppUtil.getJsonResult(context, result)
                            val resultObject = JSONObject(decodedResult)
                            parseData(resultObject)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    val message = t.message
                    // A network failure only closes the dialog and logs the cause, so the button
                    // can be pressed again.
                    progressDialog.dismiss()
                    Log.e(TAG, "getFailure: $message")
                }
            })
        } else {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
        }


    }

    /**
     * Works on the already decoded reply. optBoolean gives false when error is missing, so a reply
     * without that flag counts as success.
     */
    private fun parseData(decodedResult: JSONObject) {
        val error = decodedResult.optBoolean("error")
        val message = decodedResult.optString("message")
        if (!error) {
            //goto OTP screen
            val intent = Intent(context, VerifyOtpActivity::class.java)
            // VerifyOtpActivity gets from set to forgot, plus the id and email read from the
            // reply's data object.
            intent.putExtra("from", "forgot")
            intent.putExtra("id", "" + decodedResult.optJSONObject("data").optString("id"))
            intent.putExtra("data", "" + decodedResult.optJSONObject("data").optString("email"))
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else {
            AppUtil.showDialogOkButton(context, message)
        }
    }

}
