/*
 * Runs the OTP step for two flows, chosen by the "from" extra: signup or login verification, or
 * password reset. initialize copies the "id", "data" and "from" extras into fields and wires the
 * verify and resend buttons. Each network method builds a JSON request and checks connectivity,
 * then shows a non-cancelable progress dialog. It sends the request through AppUtil.ParseData2Send
 * to its ApiInterface call. It then hands the reply body, after AppUtil.getJsonResult, to a parse
 * method. In the verify flow, success stores the user's details in QRPrefs and opens MainActivity
 * as a new task. In the reset flow, success opens ResetPasswordActivity.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyOtpActivity : AppCompatActivity() {
    var context : Context = this
    var TAG = "VerifyOtpActivity"
    /**
     * Comes from the "id" extra and is sent as "user_id" in all three requests.
     */
    var userId : String = ""
    /**
     * Comes from the "data" extra and is shown in tvEmailMobile. The reset flow also sends it as
     * "email" and passes it on to ResetPasswordActivity.
     */
    var data : String = ""
    /**
     * Only the value "forgot" changes what the verify button does.
     */
    var from : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)
        initialize()
    }

    private fun initialize() {
        try {
            // In Kotlin, a missing extra gives null, and null.toString() is the string "null", so
            // the field holds "null" rather than null. Any exception in this block is swallowed,
            // and clickListeners still runs.
            userId = intent.getStringExtra("id").toString()
            data = intent.getStringExtra("data").toString()
            from = intent.getStringExtra("from").toString()
            findViewById<TextView>(R.id.tvEmailMobile).setText(data)
        } catch (e: java.lang.Exception) { }
        clickListeners()
    }

    private fun clickListeners() {
        findViewById<TextView>(R.id.btVerify).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // "forgot" routes to the reset OTP endpoint, and any other value routes to the
                // normal verify endpoint.
                if(from == "forgot")
                    callForgotVerifyOtp()
                else
                    callVerifyOtp()
            }
        })

        findViewById<TextView>(R.id.tvResend).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Resend can be tapped repeatedly, and each tap starts its own request and dialog.
                callResendOtp()
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun callVerifyOtp() {
        var jObj = JSONObject()
        jObj.put("user_id", userId)
        // The OTP is read from the pin field when the button is tapped and trimmed. Nothing checks
        // its length before the request is sent.
        jObj.put("otp", "${findViewById<PinEntryEditText>(R.id.etOtp).text}".trim())

        // The request object is built before this check, so going offline only skips the call.
        if (!AppUtil.isNetworkConnected(context))
        {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val mClient = ApiClient.getClient(this.context)
        val mApi = mClient.create(ApiInterface::class.java)

        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing()) {
            progressDialog.show()
        }

        val encodedReq = AppUtil.ParseData2Send(jObj.toString())
        // Retrofit delivers this callback on the main thread, so the parse methods can touch views
        // and start activities.
        val mCall = mApi.callVerifyOtpAPI(encodedReq)
        mCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String?>?, response: Response<String?>) {
                progressDialog.dismiss()
                if (response.body() != null) {
                    val jsonResponse = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    try {
                        JSONObject(
                            AppUtil.getJsonResult(
                                context,
                                jsonResponse
                            )
                        ).run {
                            // Inside run, this is the parsed reply, not the activity.
                            parseVeryOtpData(this)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>?, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    fun parseVeryOtpData(decodedResult : JSONObject){
        // optBoolean returns false when "error" is missing, so a reply without that key takes the
        // success path.
        val isError : Boolean = decodedResult.optBoolean("error")
        val sMsg : String = decodedResult.optString("message")
        if (!isError)
        {
            // Each QRPrefs setter reads one key of the "data" object with optString. All of them
            // are stored before MainActivity starts, so it can read them at launch.
            decodedResult.optJSONObject("data").run {
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setLoggedIn(true)
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setId(optString("id"))
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setName(optString("full_name"))
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setEmail(optString("email"))
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setPhone(optString("phone"))
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setToken(optString("token"))
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setSOS(optString("sos1"))
                QRPrefs.getInstance(this@VerifyOtpActivity.context).setRefferralCode(optString("referral"))

                val intent = Intent(this@VerifyOtpActivity.context, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes the login and OTP screens from the back stack,
                // so Back in MainActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        else
        {
            // On error the user stays on this screen with the server's message in a dialog and can
            // enter the code again.
            AppUtil.showDialogOkButton(this.context, sMsg)

        }
    }

    private fun callResendOtp() {
        var jObj = JSONObject()
        // Resend sends only user_id, with no OTP.
        jObj.put("user_id", userId)

        if (!AppUtil.isNetworkConnected(context))
        {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val mClient = ApiClient.getClient(this.context)
        val mApi = mClient.create(ApiInterface::class.java)

        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing()) {
            progressDialog.show()
        }

        Log.e(TAG, ":request_json =  ---> $jObj")
        val encodedReq = AppUtil.ParseData2Send(jObj.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val mCall = mApi.callResendOtpAPI(encodedReq)
        mCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String?>?, response: Response<String?>) {
                progressDialog.dismiss()
                if (response.body() != null) {
                    val jsonResponse = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, jsonResponse))
                    try {
                        JSONObject(
                            AppUtil.getJsonResult(
                                context,
                                jsonResponse
                            )
                        ).run {
                            parseResendData(this)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>?, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    fun parseResendData(decodedResult : JSONObject){
        val isError : Boolean = decodedResult.optBoolean("error")
        val sMsg : String = decodedResult.optString("message")
        if (!isError)
        {
            // Success shows the server message as a short toast, while an error needs the dialog's
            // OK button.
            AppUtil.showToast(context, sMsg)
        }
        else
        {
            AppUtil.showDialogOkButton(this.context, sMsg)

        }
    }

    private fun callForgotVerifyOtp() {
        var jObj = JSONObject()
        // Unlike callVerifyOtp, this request also carries the shown email or phone as "email", and
        // it goes to callVerifyResetOtp.
        jObj.put("email", data)
        jObj.put("user_id", userId)
        jObj.put("otp", "${findViewById<PinEntryEditText>(R.id.etOtp).text}".trim())

        if (!AppUtil.isNetworkConnected(context))
        {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val mClient = ApiClient.getClient(this.context)
        val mApi = mClient.create(ApiInterface::class.java)

        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing()) {
            progressDialog.show()
        }

        val encodedReq = AppUtil.ParseData2Send(jObj.toString())
        val mCall = mApi.callVerifyResetOtp(encodedReq)
        mCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String?>?, response: Response<String?>) {
                progressDialog.dismiss()
                if (response.body() != null) {
                    val jsonResponse = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, jsonResponse))
                    try {
                        JSONObject(
                            AppUtil.getJsonResult(
                                context,
                                jsonResponse
                            )
                        ).run {
                            parseForgotVerifyOtpData(this)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>?, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    private fun parseForgotVerifyOtpData(decodedResult: JSONObject) {
        val isError : Boolean = decodedResult.optBoolean("error")
        val sMsg : String = decodedResult.optString("message")
        if (!isError)
        {
            val intent = Intent(this@VerifyOtpActivity.context, ResetPasswordActivity::class.java)
            // The same data and id are passed on so ResetPasswordActivity can identify the user.
            // No flags are set, so this screen stays on the back stack.
            intent.putExtra("data", data)
            intent.putExtra("id", userId)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        else
        {
            // A wrong or expired code keeps the user here with the server's message.
            AppUtil.showDialogOkButton(this.context, sMsg)

        }
    }
}
