/*
 * Shows a screen that switches between a login form and a registration form, and sends a user who
 * is already signed in straight to the home screen. Login checks two fields and sends an encoded
 * request. Depending on the reply code, it either stores the profile in QRPrefs and opens home on
 * a cleared task, or hands off to OTP verification. Registration runs in a fixed order: local
 * field checks, a server check of email and phone, then an SOS dialog whose submit sends the full
 * registration request. Each request is a JSONObject passed through AppUtil.ParseData2Send, and a
 * non-cancelable progress dialog covers each call until its callback dismisses it.
 */
package com.zenlafen.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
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

class LoginSignUpActivity : AppCompatActivity() {

    /**
     * Log tag used by every Log.e call in this class.
     */
    var TAG: String = LoginSignUpActivity::class.java.simpleName
    /**
     * The activity itself, used for prefs, toasts, intents, dialogs and the API client; it is only
     * a reference, so assigning it during construction is fine.
     */
    var context: Context = this

    /**
     * Method which gets called when Activity is created.
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored login opens home directly.
        if (QRPrefs.getInstance(context).loggedIn()) {
            startActivity(Intent(context, MainActivity::class.java))
            finish()
            // Returning here skips setContentView and initialize, so no layout is inflated and no
            // listeners are bound on an activity that is already finishing.
            return
        }
        // The layout must be set before initialize, because every listener lookup uses
        // findViewById with !!, which throws if the view is not in the current layout.
        setContentView(R.layout.activity_login_sign_up)

        initialize()
    }

    /**
     * initialize listeners.
     */

    private fun initialize() {
        clickListeners()
    }

    /**
     * clickListeners method to set listeners to views.
     */
    private fun clickListeners() {
        // The two tab handlers set mirror-image states and never read the current one, so each
        // must set both backgrounds, both text colours and all six visibilities; any state left
        // out would stay as the other tab left it.
        findViewById<TextView>(R.id.tvLogin)!!.setOnClickListener {
            findViewById<View>(R.id.viewLogin)!!.setBackgroundResource(R.drawable.login)
            findViewById<View>(R.id.viewRegister)!!.background = null
            findViewById<TextView>(R.id.tvLogin)!!.setTextColor(
                ContextCompat.getColor(
                    this@LoginSignUpActivity, R.color.white
                )
            )
            findViewById<TextView>(R.id.tvRegister)!!.setTextColor(
                ContextCompat.getColor(
                    this@LoginSignUpActivity, R.color.black
                )
            )
            findViewById<ImageView>(R.id.upLogin)!!.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.consLogin)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.btLogin)!!.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.upRegister)!!.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.consRegister)!!.visibility = View.GONE
            findViewById<TextView>(R.id.btRegister)!!.visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvRegister)!!.setOnClickListener {
            findViewById<View>(R.id.viewRegister)!!.setBackgroundResource(R.drawable.register)
            findViewById<View>(R.id.viewLogin)!!.background = null
            findViewById<TextView>(R.id.tvLogin)!!.setTextColor(
                ContextCompat.getColor(
                    this@LoginSignUpActivity, R.color.black
                )
            )
            findViewById<TextView>(R.id.tvRegister)!!.setTextColor(
                ContextCompat.getColor(
                    this@LoginSignUpActivity, R.color.white
                )
            )
            findViewById<ImageView>(R.id.upLogin)!!.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.consLogin)!!.visibility = View.GONE
            findViewById<TextView>(R.id.btLogin)!!.visibility = View.GONE
            findViewById<ImageView>(R.id.upRegister)!!.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.consRegister)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.btRegister)!!.visibility = View.VISIBLE
        }

        // The login screen is not finished here, so pressing back on the forgot-password screen
        // returns to it.
        findViewById<TextView>(R.id.tvForgotPassword)!!.setOnClickListener {
            val intent = Intent(context, ForgotPasswordActivity::class.java)
            startActivity(intent)
            // animation to allow the next Activity to enter
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // The login button is visible only while the login tab is shown; validation gates the
        // network call, so an empty field shows a toast and sends nothing.
        findViewById<TextView>(R.id.btLogin)!!.setOnClickListener {
            if (isValidate()) {
                callLoginApi()
            }
        }

        findViewById<TextView>(R.id.btRegister)!!.setOnClickListener {
            if (isValidateRegister()) {
                // Email and mobile are passed trimmed; callRegisterApi later reads the same fields
                // and trims them again, so the checked values and the registered values match.
                callValidateDataApi(findViewById<EditText>(R.id.etEmail)!!.text.trim().toString(), findViewById<EditText>(R.id.etMobile)!!.text.trim().toString())
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade is applied after super has started finishing the activity, so it replaces the
        // default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Checks run in order and the first empty field wins: its toast is shown and false is
     * returned. Text made only of whitespace counts as empty, for example "  " trims to "" and
     * triggers please_enter_email_mobile. Only emptiness is checked, not format.
     */
    private fun isValidate(): Boolean {

        if (findViewById<EditText>(R.id.etEmailMobile)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_email_mobile))
            return false
        }
        if (findViewById<EditText>(R.id.etLoginPassword)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_password))
            return false
        }
        return true
    }

    private fun callLoginApi() {

        var requestJSON = JSONObject()

        requestJSON.put("email", findViewById<EditText>(R.id.etEmailMobile)!!.text.toString())
        requestJSON.put(
            "password", findViewById<EditText>(R.id.etLoginPassword)!!.text.toString()
        )

        // The connectivity check comes before the progress dialog is created, so returning here
        // leaves no dialog to dismiss.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        // The dialog is local to this call and captured by the callback, which dismisses it on
        // both the response path and the failure path.
        var progressDialog = MyCustomProgressDialog(context)
        progressDialog.isCancelable = false
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }

        // The JSON is passed through AppUtil.ParseData2Send before sending. Replies are read back
        // through AppUtil.getJsonResult, so both ends must use the same encoding. Neither is
        // logged: the request holds the password and the reply the session token.
        val encodedReq = AppUtil.ParseData2Send(requestJSON.toString())

        val call = apiInterface.callLoginAPI(encodedReq)
        // enqueue returns at once; Retrofit on Android delivers onResponse and onFailure on the
        // main thread, so the callbacks can touch views and start activities.
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()
                // Retrofit leaves body() null for non-2xx replies. In that case the dialog is
                // dismissed and nothing else happens, so the user sees no message.
                if (null != response.body()) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    try {
                        // A reply that getJsonResult cannot turn into valid JSON throws
                        // JSONException here; it is only printed, and the screen stays as it was.
                        val decodedResult = JSONObject(AppUtil.getJsonResult(context, result))
                        parseLoginData(decodedResult)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * optBoolean returns false when "error" is missing, so a reply without that key takes the
     * success branch. For example, {"error":false,"code":4,"data":{"id":"17"}} opens
     * VerifyOtpActivity with id "17", from "login", and the trimmed email/mobile text. Any other
     * code, including a missing one (optInt gives 0), stores the profile and opens home.
     */
    fun parseLoginData(decodedResult: JSONObject?) {

        val error = decodedResult!!.optBoolean("error")
        val message = decodedResult.optString("message")
        if (!error) {
            val responseCode = decodedResult.optInt("code")
            // optJSONObject returns null when "data" is absent; both branches call methods on it,
            // so a success reply must carry a data object or the calls throw.
            val data = decodedResult.optJSONObject("data")
            if (responseCode == 4) {
                AppUtil.showToast(context, message)
                val id = decodedResult.optJSONObject("data").optString("id")
                val intent = Intent(context, VerifyOtpActivity::class.java)
                intent.putExtra("id", id)
                intent.putExtra("from", "login")
                intent.putExtra("data", findViewById<EditText>(R.id.etEmailMobile)!!.text.toString().trim())
                startActivity(intent)
                // animation to allow the next Activity to enter
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } else {
                // optString returns "" for missing keys, so any field the server leaves out is
                // stored as an empty string rather than skipped. onCreate checks QRPrefs
                // loggedIn() on the next launch.
                QRPrefs.getInstance(context).setLoggedIn(true)
                QRPrefs.getInstance(context).id = data.optString("id")
                QRPrefs.getInstance(context).name = data.optString("full_name")
                QRPrefs.getInstance(context).email = data.optString("email")
                QRPrefs.getInstance(context).phone = data.optString("phone")
                QRPrefs.getInstance(context).token = data.optString("token")
                QRPrefs.getInstance(context).image = data.optString("image")
                QRPrefs.getInstance(context).setSOS(data.optString("sos1"))
                QRPrefs.getInstance(context).setSOS2(data.optString("sos2"))
                QRPrefs.getInstance(context).setSOS3(data.optString("sos3"))
                QRPrefs.getInstance(context).refferralCode = data.optString("referral")

                val intent = Intent(context, MainActivity::class.java)
                // These flags clear the whole task, so this screen and anything behind it are
                // removed and back from home does not return here; that is why no finish() call is
                // needed.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                // animation to allow the next Activity to enter
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        } else {
            AppUtil.showDialogOkButton(context, message)
        }
    }

    /**
     * Same first-failure-wins pattern as isValidate, over six checks in the order the toasts
     * appear. Only emptiness and the password match are tested.
     */
    private fun isValidateRegister(): Boolean {

        if (findViewById<EditText>(R.id.etName)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_name))
            return false
        }
        if (findViewById<EditText>(R.id.etEmail)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_email))
            return false
        }
        if (findViewById<EditText>(R.id.etMobile)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_mobile_number))
            return false
        }
        if (findViewById<EditText>(R.id.etPassword)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_password))
            return false
        }
        if (findViewById<EditText>(R.id.etConfirmPassword)!!.text.toString().trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_confirm_password))
            return false
        }
        // Both sides are trimmed before comparing, so "abc " and "abc" count as matching. The
        // trimmed password is also the one callRegisterApi sends.
        if (!(findViewById<EditText>(R.id.etConfirmPassword)!!.text.toString().trim() == findViewById<EditText>(R.id.etPassword)!!.text.toString().trim())) {
            AppUtil.showToast(context, getString(R.string.password_mismatch))
            return false
        }

        return true
    }

    /**
     * Final registration step. Email, mobile and password are sent trimmed, as isValidateRegister
     * and the availability check saw them; name and referral are read as they stand. The SOS
     * values arrive trimmed.
     */
    private fun callRegisterApi(sos1: String, sos2: String, sos3: String) {

        var requestJSON = JSONObject()

        requestJSON.put("full_name", findViewById<EditText>(R.id.etName)!!.text.toString())
        requestJSON.put("email", findViewById<EditText>(R.id.etEmail)!!.text.toString().trim())
        requestJSON.put("phone", findViewById<EditText>(R.id.etMobile)!!.text.toString().trim())
        requestJSON.put("password", findViewById<EditText>(R.id.etPassword)!!.text.toString().trim())
        // Sent as typed, so it is an empty string when the referral field is left blank.
        requestJSON.put("referal_by", findViewById<EditText>(R.id.etRefferral)!!.text.toString())
        requestJSON.put("sos1", sos1)
        requestJSON.put("sos2", sos2)
        requestJSON.put("sos3", sos3)

        // The SOS dialog is already dismissed by this point. If there is no connection, the user
        // has to press register again, which repeats the validation call and then reopens the
        // dialog.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        var progressDialog = MyCustomProgressDialog(context)
        progressDialog.isCancelable = false
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }

        val encodedReq = AppUtil.ParseData2Send(requestJSON.toString())

        val call = apiInterface.callRegisterAPI(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()
                if (null != response.body()) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    try {
                        val decodedResult = JSONObject(AppUtil.getJsonResult(context, result))
                        parseRegisterData(decodedResult)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * Unlike login, success here stores only the token and does not set the logged-in flag. It
     * then opens OTP verification with from "register" and the trimmed mobile number as data. As
     * in parseLoginData, a missing "error" key counts as success, and "data" must be present or
     * the optString calls throw.
     */
    fun parseRegisterData(decodedResult: JSONObject?) {

        val error = decodedResult!!.optBoolean("error")
        val message = decodedResult.optString("message")
        if (!error) {
            AppUtil.showToast(context, message)
            val id = decodedResult.optJSONObject("data").optString("id")
            QRPrefs.getInstance(context).token = decodedResult.optJSONObject("data").optString("token")
            val intent = Intent(context, VerifyOtpActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("from", "register")
            intent.putExtra("data", findViewById<EditText>(R.id.etMobile)!!.text.toString().trim())
            startActivity(intent)
            // animation to allow the next Activity to enter
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else {
            AppUtil.showDialogOkButton(context, message)
        }
    }

    /**
     * Shown only after the email/phone check returns without an error. Because it cannot be
     * cancelled by back or by an outside tap, the only way to close it is a submit with a
     * non-empty first SOS number.
     */
    fun showSOSDialog() {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.inflate_sos)
        dialog.findViewById<TextView>(R.id.tvSubmit)!!.setOnClickListener {
            // All three values are trimmed. sos2 and sos3 are optional and go to the server as ""
            // when left blank.
            val sos1 = dialog.findViewById<EditText>(R.id.etSos1).text.toString().trim()
            val sos2 = dialog.findViewById<EditText>(R.id.etSos2).text.toString().trim()
            val sos3 = dialog.findViewById<EditText>(R.id.etSos3).text.toString().trim()
            if (sos1.isEmpty()) {
                AppUtil.showToast(context, "Please enter SOS number.")
            } else {
                // The dialog is dismissed before the request starts, so the progress dialog from
                // callRegisterApi is not shown over it.
                if (dialog.isShowing) dialog.dismiss()
                callRegisterApi(sos1, sos2, sos3)
            }
        }
        dialog.show()
    }

    /**
     * Asks the server whether the email and phone can be used. A reply without an error opens the
     * SOS dialog, which leads to callRegisterApi; an error shows the server message in an OK
     * dialog, and registration stops there.
     */
    private fun callValidateDataApi(email: String, phone: String) {

        var requestJSON = JSONObject()

        requestJSON.put("email", email)
        requestJSON.put("phone", phone)


        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        var progressDialog = MyCustomProgressDialog(context)
        progressDialog.isCancelable = false
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }

        Log.e(TAG, ":request_json =  ---> $requestJSON")
        val encodedReq = AppUtil.ParseData2Send(requestJSON.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call = apiInterface.validateEmailMobile(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()
                Log.e(TAG, "onResponse:  ---> outer login")
                if (null != response.body()) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> $result")
                    // getJsonResult is called again on the same string below, so the logged text
                    // and the parsed text come from separate decodes of one body.
                    Log.e(TAG, "onResponse:  ---> ${AppUtil.getJsonResult(context, result)}")
                    try {
                        val decodedResult = JSONObject(AppUtil.getJsonResult(context, result))
                        // optBoolean defaults to false, so a reply without an "error" key also
                        // opens the SOS dialog.
                        if (!decodedResult.optBoolean("error")) {
                            showSOSDialog()
                        } else {
                            AppUtil.showDialogOkButton(context, decodedResult.optString("message"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    // Reached when Retrofit leaves the body null, such as on a non-2xx reply; the
                    // user sees nothing, and the dialog was already dismissed above.
                    Log.e(TAG, "onResponse:  ---> response null")
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
