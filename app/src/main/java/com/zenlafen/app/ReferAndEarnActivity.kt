/*
 * Shows the user's referral promo code and reward text, fetched from the profile endpoint, and
 * lets them share the code through the system share sheet. onCreate wires the back and share
 * buttons, then calls the profile request once. The asynchronous response writes into tvPromoCode
 * and tvPromo. inviteFriends reads the code back out of tvPromoCode, so sharing before the
 * response arrives uses whatever text that view holds.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_refer_and_earn.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReferAndEarnActivity : AppCompatActivity() {
    var context: Context = this
    var TAG = "ReferAndEarnActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer_and_earn)
        initialize()
    }

    private fun initialize() {
        clickListeners()
        getProfileData()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            this.onBackPressed()
        }

        tvShare.setOnClickListener {
            inviteFriends()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private fun inviteFriends() {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            // Example: with the code AB12 the body is the signup_using string, " AB12 ", the
            // on_app string and " \n", then the please_download_the string, a newline, the store
            // link and two newlines.
            val shareBody =
                getString(R.string.signup_using) + " " + tvPromoCode.text.toString() + " " + getString(
                    R.string.on_app
                ) + " \n" +
                        context.resources.getString(R.string.please_download_the) + "\n" +
                        "https://play.google.com/store/apps/details?id=com.zenlafen.app" + "\n\n"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            // createChooser shows the app picker on every share instead of reusing a default
            // target.
            startActivity(Intent.createChooser(sharingIntent, "Share via"))
        } catch (e: Exception) {
        }
    }

    private fun getProfileData() {
        val request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)
        // Sent as the string "1" together with user_id.
        request_json.put("is_update", "1")

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        // Each call creates a new dialog, so this check only guards against showing the same fresh
        // instance twice.
        if (!progressDialog.isShowing)
            progressDialog.show()
        Log.e(TAG, ":request_json =  ---> $request_json")
        val encodedReq = AppUtil.ParseData2Send(request_json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call = apiService.profileApi(encodedReq)
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                progressDialog.dismiss()
                if (response.body() != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(
                            context,
                            response.body()!!
                        )
                    )
                    try {
                        val obj = JSONObject(
                            AppUtil.getJsonResult(
                                context,
                                response.body()!!
                            )
                        )
                        // A missing "error" key reads as false here, so the data branch runs.
                        if (!obj.optBoolean("error")) {
                            val jsonObj = obj.optJSONObject("data")
                            tvPromoCode.text =
                                AppUtil.checkNullWithNotAvailable(jsonObj.optString("referral"))
                            // Example: with referral_amount "10" the text reads "earn up to $10 on
                            // each referral". If the key is missing, optString yields "" and
                            // nothing follows the dollar sign.
                            tvPromo.text =
                                "Share your promo code with friends and earn up to $" + jsonObj.optString(
                                    "referral_amount"
                                ) + " on each referral. This amount is credited into your wallet after registration."
                        } else {
                            // A server-reported error shows its message in an OK dialog and leaves
                            // both text views unchanged.
                            AppUtil.showDialogOkButton(context, obj.optString("message"))
                        }
                    } catch (e: JSONException) {
                        // A malformed body is only printed, and the layout's initial text stays in
                        // place.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                // On a network failure the dialog is dismissed and the failure is only logged.
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
