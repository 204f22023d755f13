/*
 * Shows the signed-in user's coupons as a list loaded from the server in one request. onCreate
 * calls initialize, which binds the field-initialized list to the RecyclerView, sets the back
 * button, and then sends the request with the user id from QRPrefs and page "0". The Retrofit
 * callback decodes the reply with AppUtil.getJsonResult, appends one CouponModel per entry to that
 * same list, and refreshes the adapter. If nothing was added, the server's message is shown in the
 * no-record label.
 */
package com.zenlafen.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenlafen.app.adapter.MyCouponAdapter
import com.zenlafen.app.model.CouponModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_my_coupons.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyCouponsActivity : AppCompatActivity() {
    /**
     * Created with the activity and handed to the adapter, so the response callback appends to the
     * list the adapter displays.
     */
    var arrayList: ArrayList<CouponModel> = ArrayList()
    val TAG: String = "MyCouponsActivity"
    val context: Context = this@MyCouponsActivity
    var adapter: MyCouponAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupons)
        initialize()
    }

    private fun initialize() {
        // The adapter must exist before the request goes out, because the response callback calls
        // adapter!!.
        setCouponAdapter()
        clickListeners()
        callPromoCodeApi()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setCouponAdapter() {
        // Receives the same arrayList instance, so notifyDataSetChanged after appending is enough
        // to show the new rows.
        adapter = MyCouponAdapter(context, false, arrayList)
        recyclerView.layoutManager = LinearLayoutManager(context);
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private fun callPromoCodeApi() {
        val jsonObject = JSONObject()
        jsonObject.put("user_id", QRPrefs.getInstance(context).id)
        // The page number is sent as the string "0", and only this one page is requested here.
        jsonObject.put("page_no", "0")

        // Checked before the dialog is created, so when offline the method returns with a toast
        // and no dialog is left open.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        // displaying the progress bar
        val progressDialog = MyCustomProgressDialog(context)
        // Not cancelable, so the dialog blocks input until onResponse or onFailure dismisses it.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }

        Log.e(TAG, ":request_json =  ---> $jsonObject")
        // The serialized JSON goes through AppUtil.ParseData2Send, and the returned string is what
        // couponList sends.
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call = apiService.couponList(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // disposing the progress dialog after getting the response
                progressDialog.dismiss()
                // A null body, which Retrofit gives for unsuccessful HTTP responses, skips all
                // parsing, so only the dialog closes.
                if (response.body() != null) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> ${AppUtil.getJsonResult(context, result)}"
                    )
                    try {
                        val jResult = AppUtil.getJsonResult(context, result)
                        val jsonObj = JSONObject(jResult)
                        // optBoolean returns false when "error" is missing, so such a reply takes
                        // the success branch.
                        val error = jsonObj.optBoolean("error")
                        val message = jsonObj.optString("message")
                        if (!error) {
                            val jsonArray = jsonObj.optJSONArray("data")
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (i in 0 until jsonArray.length()) {
                                    val promoData = jsonArray.optJSONObject(i)

                                    // Every CouponModel field stays a string, so amount and
                                    // expiration_date keep the server's text, and missing keys
                                    // become empty strings.
                                    arrayList.add(
                                        CouponModel(
                                            promoData.optString("id"),
                                            promoData.optString("title"),
                                            promoData.optString("description"),
                                            promoData.optString("coupon_code"),
                                            promoData.optString("amount"),
                                            promoData.optString("expiration_date")
                                        )
                                    )
                                }
                            }

                            adapter!!.notifyDataSetChanged()

                            // For example, a reply with error false and "data": [] adds nothing,
                            // so the label appears and shows that reply's message.
                            if (arrayList.size == 0) {
                                tvNoRecord.visibility = View.VISIBLE
                                tvNoRecord.text = message
                            }
                        } else {
                            // With error true the list is not touched and the message is shown in
                            // an OK dialog instead.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        // A malformed reply is only printed, and because the dialog is already
                        // dismissed the screen stays as it was.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // disposing the progress dialog after the call fails
                progressDialog.dismiss()
                // Network failures are only logged, and no message reaches the user.
                Log.e(TAG, "getFailure: ${t.message}")
            }
        })
    }
}
