/*
 * Shows the signed-in user's chat conversations as a list fetched from the server, and opens
 * ChatActivity for the one tapped. onCreate calls initialize, which binds an empty list to the
 * RecyclerView and then sends one request keyed by the user id stored in QRPrefs. The Retrofit
 * callback decodes the reply with AppUtil.getJsonResult, appends one MyChatModel per entry to the
 * list the adapter already holds, and refreshes the adapter. A blocking progress dialog covers the
 * request and is dismissed in both the success and the failure callbacks.
 */
package com.zenlafen.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenlafen.app.adapter.MyChatAdapter
import com.zenlafen.app.model.MyChatModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_my_chat.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyChatActivity : AppCompatActivity() {
    val TAG: String = "MyChatActivity"
    private val context: MyChatActivity = this@MyChatActivity
    private var chatAdapter: MyChatAdapter? = null
    /**
     * The adapter is given this same instance, so rows appended in the response callback appear
     * after notifyDataSetChanged without passing a new list.
     */
    private var arrayList: ArrayList<MyChatModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_chat)

        initialize()
    }

    /**
     * The list and adapter are set up before the API call because the response callback uses
     * arrayList and chatAdapter with !!. They must exist before callMyMessageListingApi runs.
     */
    private fun initialize() {
        setChatAdapter()
        setClickListener()
        callMyMessageListingApi()
    }

    private fun setClickListener() {
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setChatAdapter() {
        // A new list is created on each call, and it is the instance passed to the adapter below.
        arrayList = ArrayList()

        chatAdapter = MyChatAdapter(
            context,
            arrayList!!,
            object : MyChatAdapter.ChatListener {
                // The tapped row's message_user_id is passed under the extra key "sender_id".
                override fun onClick(model: MyChatModel) {
                    val intent = Intent(context, ChatActivity::class.java)
                    intent.putExtra("sender_id", model.message_user_id)
                    startActivity(intent)
                    // The fade here matches the one in onBackPressed, so opening and leaving a
                    // chat use the same transition.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

            })

        rvChat.layoutManager = LinearLayoutManager(context)
        rvChat.setHasFixedSize(true)
        rvChat.adapter = chatAdapter
        // At setup the list is still empty, so itemCount is 0 here.
        rvChat.smoothScrollToPosition(chatAdapter!!.itemCount)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private fun callMyMessageListingApi() {
        val jsonObject = JSONObject()
        // The request carries only user_id, read from QRPrefs.
        jsonObject.put("user_id", QRPrefs.getInstance(context).id)

        // The check runs before the dialog is created, so when offline the method returns with a
        // toast and leaves no dialog to dismiss.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        // displaying the progress bar
        val progressDialog = MyCustomProgressDialog(context)
        // Not cancelable, so it stays up until one of the two callbacks dismisses it.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }

        Log.e(TAG, ":request_json =  ---> $jsonObject")
        // The serialized JSON goes through AppUtil.ParseData2Send, and the returned string is what
        // is sent.
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call = apiService.myMessageListing(encodedReq)
        // Retrofit on Android runs these callbacks on the main thread, which lets them touch the
        // views and the adapter directly.
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // disposing the progress dialog after getting the response
                progressDialog.dismiss()
                // Retrofit leaves body null for unsuccessful HTTP responses, so in that case only
                // the dialog is dismissed and the list stays unchanged.
                if (response.body() != null) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> ${AppUtil.getJsonResult(context, result)}"
                    )
                    try {
                        // The raw body is passed through AppUtil.getJsonResult first; if the
                        // result is not a JSON object, JSONObject throws and the catch below
                        // handles it.
                        val jResult = AppUtil.getJsonResult(context, result)
                        val jsonObj = JSONObject(jResult)
                        // optBoolean returns false when "error" is absent, so a reply without that
                        // key is treated as success.
                        val error = jsonObj.optBoolean("error")
                        val message = jsonObj.optString("message")
                        if (!error) {
                            val jsonArray = jsonObj.optJSONArray("data")
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (i in 0 until jsonArray.length()) {
                                    val messageData = jsonArray.optJSONObject(i)

                                    // Missing keys fall back to the opt defaults, for example no
                                    // "timestamp" gives 0L and no "is_read" gives 0.
                                    arrayList!!.add(
                                        MyChatModel(
                                            messageData.optString("image"),
                                            messageData.optString("name"),
                                            messageData.optString("message_user_id"),
                                            messageData.optString("last_message"),
                                            messageData.optLong("timestamp"),
                                            messageData.optInt("is_read"),
                                            messageData.optString("date_time")
                                        )
                                    )
                                }
                            }

                            chatAdapter!!.notifyDataSetChanged()

                            // Covers both a missing and an empty "data" array, since the loop
                            // above is skipped in either case.
                            if (arrayList!!.size == 0) {
                                tvNoRecord.visibility = View.VISIBLE
                            }
                        } else {
                            // With error true the list is left untouched and the server message is
                            // shown in an OK dialog.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // disposing the progress dialog after the call fails
                progressDialog.dismiss()
                // Failures are only logged, so the user sees the dialog close and no message.
                Log.e(TAG, "getFailure: ${t.message}")
            }
        })
    }
}
