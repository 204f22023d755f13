/*
 * Shows a user guide screen whose text comes from the server. onCreate sets the layout and calls
 * initialize, which wires the back icon and then starts callUserGuideApi. That method sends a
 * request with no fields through AppUtil.ParseData2Send and ApiInterface.userGuide. When a reply
 * arrives, its body goes through AppUtil.getJsonResult, and the "data" string of the parsed object
 * is put into tvData.
 */
package com.zenlafen.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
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

class UserGuideActivity : AppCompatActivity() {
    var context : Context = this
    var TAG = "UserGuideActivity"
    var sos_no : String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_guide)
        initialize()
    }

    private fun initialize() {
        clickListeners()
        callUserGuideApi()
    }

    private fun clickListeners() {

        // The back icon calls onBackPressed, so it gets the same fade transition as the system
        // back key.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after super.onBackPressed, so the fade applies to this activity as it
        // finishes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun callUserGuideApi() {
        var jObj = JSONObject()
        // The offline check returns before the dialog is created, so no progress dialog is left on
        // screen.
        if (!AppUtil.isNetworkConnected(context))
        {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val mClient = ApiClient.getClient(this.context)
        val mApi = mClient.create(ApiInterface::class.java)

        val progressDialog = MyCustomProgressDialog(context)
        // The dialog cannot be cancelled by the user; only onResponse or onFailure dismisses it.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing()) {
            progressDialog.show()
        }

        Log.e(TAG, ":request_json =  ---> $jObj")
        val encodedReq = AppUtil.ParseData2Send(jObj.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val mCall = mApi.userGuide(encodedReq)
        mCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String?>?, response: Response<String?>) {
                progressDialog.dismiss()
                // If Retrofit gives a null body, for example on a non-success HTTP status, tvData
                // keeps its layout text and the user sees no message.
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
                            val sData = optString("data")
                            findViewById<TextView>(R.id.tvData).setText(sData)
                        }
                    } catch (e: JSONException) {
                        // A reply that is not valid JSON is only printed, and tvData stays
                        // unchanged.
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
}
