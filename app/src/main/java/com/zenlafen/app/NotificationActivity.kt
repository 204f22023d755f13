/*
 * Shows the notifications for the user whose id is stored in QRPrefs as a scrolling list. On
 * creation it wires the back button, binds an adapter to arrayList, then sends one request. The
 * asynchronous reply appends rows to arrayList in place and tells the adapter to redraw, so the
 * adapter must exist before the request goes out. A non-cancelable progress dialog covers the
 * request and closes on either reply or failure.
 */
package com.zenlafen.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.zenlafen.app.adapter.NotificationAdapter
import com.zenlafen.app.model.NotificationModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_notification.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationActivity : AppCompatActivity() {

    var context:Context = this
    var TAG = "NotificationActivity"

    /**
     * Backing list handed to the adapter by reference; the reply callback appends to this same
     * list instead of replacing it, so the adapter sees new rows once notifyDataSetChanged is
     * called.
     */
    var arrayList = ArrayList<NotificationModel>()
    var adapter: NotificationAdapter?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        initialize()
    }

    /**
     * Order matters: the adapter is created before getNotifications runs, so the reply callback's
     * adapter!! never meets null.
     */
    private fun initialize() {
        clickListeners()
        setNotificationAdapter()
        getNotifications()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener{onBackPressed()
        }
    }

    /**
     * Both the system back key and ivBack go through here, so both get the same fade transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setNotificationAdapter() {
        adapter = NotificationAdapter(context, arrayList)

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun getNotifications() {
        // The list is cleared before the network check, so with no connection it is emptied and
        // the method returns without sending a request.
        arrayList.clear()
        val obj = JSONObject()
        val prefs = QRPrefs.getInstance(context)
        obj.put("user_id", prefs.id)

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val restService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val dialog = MyCustomProgressDialog(context)
        dialog.setCancelable(false)
        if (!dialog.isShowing)
            dialog.show()

        Log.e(TAG, ":request_json =  ---> $obj")

        // The JSON request goes through AppUtil.ParseData2Send, and that string is what the API
        // call carries; the reply goes through AppUtil.getJsonResult before it is parsed.
        val encodedReq = AppUtil.ParseData2Send(obj.toString())

        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call = restService.getNotifications(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                dialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                dialog.dismiss()
                val eResult = response.body()
                // A null body, as Retrofit gives for a non-success HTTP status, is ignored after
                // the dialog closes.
                if (eResult != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, eResult))
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, eResult))
                        // optBoolean returns false when "error" is absent, so a reply without that
                        // key is handled as a success.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {

                            val dataArray = jsonObject.optJSONArray("data")
                            if (dataArray != null && dataArray.length() > 0) {
                                for (i in 0 until dataArray.length()) {
                                    val dataObject = dataArray.optJSONObject(i)
                                    // Each entry of data becomes one row; the second field is the
                                    // fixed text "Demo" rather than a value from the reply.
                                    arrayList.add(NotificationModel(dataObject.optString("id"),"Demo",dataObject.optString("notification"),dataObject.optString("notification_type"),dataObject.optString("date")))
                                }
                            }
                            adapter!!.notifyDataSetChanged()

                            // This is the only place that changes the empty-state label, and only
                            // after a successful reply that leaves the list empty.
                            if (arrayList.size == 0)
                                tvNoRecord.visibility = View.VISIBLE

                        } else {
                            // An error reply shows its message in a dialog and leaves the list as
                            // it was.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }
}
