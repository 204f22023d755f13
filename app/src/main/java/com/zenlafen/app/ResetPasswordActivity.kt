/*
 * Lets a user set a new password. It reads a user id and the "data" extra (sent as "email") from
 * the launching intent, checks that both password fields are filled and equal, and then posts them
 * to the reset-password endpoint. The request JSON goes through AppUtil.ParseData2Send before
 * sending, and the raw reply goes through AppUtil.getJsonResult before it is parsed. A
 * non-cancelable progress dialog covers the screen from the send until either Retrofit callback
 * dismisses it. On success the task is cleared and LoginSignUpActivity starts; on a
 * server-reported error its message is shown in an OK dialog.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_reset_password.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordActivity: AppCompatActivity() {

    var context: Context = this@ResetPasswordActivity
    var TAG = "ResetPasswordActivity"

    /**
     * This value is sent as the "email" field and is filled from the "data" extra in initialize.
     */
    var data = ""
    var userId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        initialize()
    }

    private fun initialize() {
        try {
            // A missing extra gives the text "null", not an empty string, because toString on a
            // null String? returns "null". Both values are read before the listeners are attached
            // in onCreate.
            userId = intent.getStringExtra("id").toString()
            data = intent.getStringExtra("data").toString()
        } catch (e:Exception) {

        }
        //Setting clickListeners
        clickListeners()
    }

    private fun clickListeners() {

        //Change password button click listener
        btChangePassword.setOnClickListener(View.OnClickListener {
            // The request is sent only when isValidate returns true. When a check fails, its toast
            // has already been shown.
            if (isValidate()) {
                callResetPassword()
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    //All validations check using this function
    private fun isValidate(): Boolean {

        //Password validation
        if (etPassword.text.toString().trim().isEmpty()) {
            // The checks run in order and stop at the first failure, so each tap shows at most one
            // toast.
            AppUtil.showToast(
                context,
                getString(R.string.please_enter_password)
            )
            return false
        }

        //Confirm Password validation
        if (etConfirmPassword.text.toString().trim().isEmpty()) {
            AppUtil.showToast(
                context,
                getString(R.string.please_enter_confirm_password)
            )
            return false
        }

        //Match Password and Confirm Password
        if (etConfirmPassword.text.toString().trim() != etPassword.text.toString().trim()) {
            // Both sides are trimmed before comparing, so "abc " and "abc" count as a match, and
            // the trimmed value is what gets sent.
            AppUtil.showToast(
                context,
                getString(R.string.password_mismatch)
            )

            return false
        }

        return true
    }

    //This function use for reset password api call
    private fun callResetPassword() {

        var request_json = JSONObject()

        request_json.put("email", data)
        request_json.put("user_id", userId)
        //Password passed
        request_json.put("new_password", etPassword.text.toString().trim())

        //Confirm password passed
        request_json.put("confirm_password", etConfirmPassword.text.toString().trim())

        // The JSON is built before this check, but when offline nothing is shown or sent; the
        // method returns after the toast.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }

        var apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        var progressDialog = MyCustomProgressDialog(context)
        // Back and outside taps cannot close it, so it stays up until onResponse or onFailure
        // dismisses it.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        // The encoded form of the request text is what the API method receives, and it is logged
        // below.
        var encodedReq = AppUtil.ParseData2Send(request_json.toString())
        Log.e(
            TAG,
            "onRequest: encodedReq =  ---> $encodedReq"
        )

        //Calling reset password api
        apiInterface.callResetPasswordApi(encodedReq)
            .enqueue(object : Callback<String?> {
                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    // The dialog is dismissed first, so it closes for every response, including
                    // one with no body.
                    progressDialog.dismiss()
                    // Retrofit gives a null body for non-2xx responses; that case ends here with
                    // no message to the user.
                    if (response.body() != null) {
                        var responseString: String = response.body()!!
                        Log.e(TAG, "onResponse:  ---> $response")
                        Log.e(
                            TAG,
                            "onResponse:  ---> " + AppUtil.getJsonResult(
                                context,
                                responseString
                            )
                        )
                        try {
                            // getJsonResult runs a second time here (once for the log above). A
                            // reply that does not parse as JSON only prints a stack trace.
                            val resultObj =
                                JSONObject(
                                    AppUtil.getJsonResult(
                                        context,
                                        responseString
                                    )
                                )
                            parseResetPasswordData(resultObj)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                // Network or conversion failures are only logged; the user sees the progress
                // dialog close and nothing else.
                override fun onFailure(call: Call<String?>, t: Throwable) {
                    progressDialog.dismiss()
                    Log.e(TAG, "getFailure: " + t.message)
                }
            })
    }

    /**
     * parse reset password data response
     */
    private fun parseResetPasswordData(decodedResult: JSONObject) {
        // optBoolean returns false when "error" is missing or not a boolean, so such a reply is
        // treated as success. optString gives "" when "message" is missing.
        val error = decodedResult.optBoolean("error")
        val message = decodedResult.optString("message")

        if (!error) {

            //Reset password successfully done
            //then move on LoginSignUpActivity with clear backStack
            val intent = Intent(context, LoginSignUpActivity::class.java)
            // NEW_TASK together with CLEAR_TASK empties the current task before
            // LoginSignUpActivity starts, so back cannot return to this screen or to the ones
            // before it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        } else {
            AppUtil.showDialogOkButton(context, message)
        }
    }
}
