/*
 * Shows one conversation between the signed-in user and the user whose id comes in the launching
 * intent, keeping the messages in a list that backs a RecyclerView adapter. On create it reads
 * that id, builds the list and adapter, wires the back and send buttons, then asks the server for
 * the message history and the other user's name and picture. While the screen is resumed, a
 * receiver for the "new_message" action appends pushed messages to the same list. Sending adds the
 * message locally before posting it, and saveMessages takes it back out if the post does not
 * succeed.
 */
package com.zenlafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenlafen.app.adapter.ChatAdapter
import com.zenlafen.app.model.ChatModel
import com.zenlafen.app.util.AppController
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatActivity : AppCompatActivity() {

    /**
     * Id of the other user in this chat; both requests send it as "message_user_id".
     */
    var sender_id=""
    /**
     * The one list shown by the adapter: the history load, the receiver and the send button add to
     * it, and a failed send removes from it. It is null until setChatAdapter runs, and every
     * access uses !!, so it must be built first.
     */
    private var chatArrayList: ArrayList<ChatModel>? = null
    private var chatAdapter: ChatAdapter? = null
    val TAG="ChatActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        initialize()
    }

    /**
     * Order matters: sender_id must be read before the history request uses it, and the list must
     * exist before the click handler or the API callback touch it.
     */
    private fun initialize() {
        getIntentData()
        setChatAdapter()
        setClickListener()
        callGetAllMessageApi()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set back to false on pause and on destroy.
        AppController.setChatActivityVisible(true)
        setNewMessageBroadcast()
    }

    override fun onPause() {
        super.onPause()
        // Only the flag is reset here; the receiver stays registered while paused, so pushed
        // messages still reach the list.
        AppController.setChatActivityVisible(false)
    }


    /**
     * The currently registered receiver, kept so the next resume or onDestroy can unregister it.
     */
    var newMessage: OnNewRequestReceiver? = null
     fun setNewMessageBroadcast() {
        Log.e(TAG, "setUpBroadcastReceiver")
        // drop the receiver from an earlier resume so each message is added once
        newMessage?.let { unregisterReceiver(it) }
        val receiver = OnNewRequestReceiver()
        newMessage = receiver
        val filter = IntentFilter()
        filter.addAction("new_message")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * An inner class so it can reach the activity's list, adapter and views.
     */
    inner class OnNewRequestReceiver : BroadcastReceiver() {
         internal var TAG = "OnNewRequestReceiver"
        override fun onReceive(context: Context, intent: Intent) {
            Log.e(TAG, "OnNewRequestReceiver hit method")


            // A missing "timestamp" extra becomes 0, and a missing string extra becomes the text
            // "null" because toString is called on a null String?. The message is always appended
            // at the end.
            chatArrayList!!.add(ChatModel(intent.getLongExtra("timestamp",0),intent.getStringExtra("message").toString(),intent.getStringExtra("send_by").toString()))
            chatAdapter?.notifyDataSetChanged()
            // Scrolls toward the end of the list so the newest message comes into view.
            findViewById<RecyclerView>(R.id.rvChat).smoothScrollToPosition(chatAdapter!!.itemCount)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppController.setChatActivityVisible(false)
        newMessage?.let { unregisterReceiver(it) }
        newMessage = null
    }

    private fun getIntentData(){
        // If the extra is absent, sender_id holds the text "null" rather than an empty string.
        sender_id=intent.getStringExtra("sender_id").toString()
    }
    private fun setClickListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.iv_send).setOnClickListener {
            val strMessage =
                findViewById<EditText>(R.id.et_typeAMessage).text.toString().trim()

            // The text was trimmed, so input made only of spaces or line breaks sends nothing.
            if (strMessage != "") {
                findViewById<EditText>(R.id.et_typeAMessage).setText("")
                // Timestamps are in seconds: 1700000000123 ms divided by 1000 gives 1700000000.
                // "self" is the send_by value this screen uses for its own messages.
                val sent = ChatModel((System.currentTimeMillis()/1000),strMessage,"self")
                chatArrayList!!.add(sent)
                chatAdapter?.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.rvChat).smoothScrollToPosition(chatAdapter!!.itemCount)
                // The message is shown and the input cleared before sending; saveMessages takes it
                // back out of the list and into the input if it is not sent.
                saveMessages(strMessage, sent)
            }
        }
    }


    private fun setChatAdapter() {

        chatArrayList = ArrayList()
        chatAdapter = ChatAdapter(this@ChatActivity, chatArrayList!!)
        findViewById<RecyclerView>(R.id.rvChat).layoutManager =
            LinearLayoutManager(this@ChatActivity)
        // Tells the RecyclerView its size does not change with the adapter's contents.
        findViewById<RecyclerView>(R.id.rvChat).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvChat).adapter = chatAdapter
        findViewById<RecyclerView>(R.id.rvChat).smoothScrollToPosition(chatAdapter!!.itemCount)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }




    /**
     * Loads the conversation once, on create. When offline it only shows a toast and returns
     * before the progress dialog is created, so no dialog is left open.
     */
    private fun callGetAllMessageApi() {
        val request: JSONObject
        request = JSONObject()
        request.put("user_id",QRPrefs.getInstance(this).id)
        request.put("message_user_id",sender_id)

        if (!AppUtil.isNetworkConnected(this)) {
            AppUtil.showToast(
                this,
                getString(R.string.internet_connection_not_available)
            )
            return
        }
        val apiInterface = ApiClient.getClient(this@ChatActivity).create(
            ApiInterface::class.java
        )
        val progressDialog = MyCustomProgressDialog(this)
        // The dialog cannot be cancelled by the user; both callbacks dismiss it.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $request")
        // The request JSON goes through AppUtil.ParseData2Send before sending, and the reply goes
        // through AppUtil.getJsonResult before it is parsed.
        val encodedReq = AppUtil.ParseData2Send(request.toString())
        Log.e(
            TAG,
            "onRequest: encodedReq =  ---> $encodedReq"
        )
        val calls = apiInterface.getAllMessage(encodedReq)
        calls.enqueue(object : Callback<String?> {
            override fun onResponse(
                call: Call<String?>,
                response: Response<String?>
            ) {
                // Dismissed first, so the dialog closes whatever the reply holds.
                progressDialog.dismiss()
                // Retrofit gives a null body for unsuccessful HTTP responses; in that case nothing
                // is shown and the list is left as it is.
                if (response.body() != null) {
                    val res = response.body()
                    Log.e(
                        TAG,
                        "onResponse:  ---> $response"
                    )
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(
                            this@ChatActivity,
                            res!!
                        )
                    )
                    try {
                        val result = AppUtil.getJsonResult(
                            this@ChatActivity,
                            res
                        )
                        val objJsonResponse = JSONObject(result)
                        // optBoolean returns false when "error" is absent, so a reply without that
                        // key is treated as a success.
                        val error = objJsonResponse.optBoolean("error")
                        val message = objJsonResponse.optString("message")
                        if (!error) {
                            val objData = objJsonResponse.optJSONObject("data")
                            // optJSONObject returns null when "data" is missing or not an object,
                            // and has is then called on that result.
                            if(objData.has("message_user_details"))
                            {
                                val objUserData=objData.optJSONObject("message_user_details")
                                val strUserName=objUserData.optString("name")
                                val strUserId=objUserData.optString("id")
                                val strImage=objUserData.optString("image")
                                Glide.with(
                                    this@ChatActivity
                                )
                                    .asBitmap()
                                    .load(strImage)
                                    .into(findViewById<CircleImageView>(R.id.ivImage))
                                findViewById<TextView>(R.id.tvName).text=strUserName
                            }
                            if(objData.has("messages"))
                            {
                                val objMessageArray=objData.optJSONArray("messages")
                                // History is added only when the server count is non-zero and
                                // differs from the current list size. For example, 5 messages
                                // against an empty list adds all 5, while 3 against a list of 3
                                // adds none. Items are appended to what the list already holds
                                // rather than replacing it.
                                if(objMessageArray!=null && objMessageArray.length()!=chatArrayList!!.size &&objMessageArray.length()>0){
                                    for(i in 0 until objMessageArray.length()){
                                        val objMessageData=objMessageArray.optJSONObject(i)
                                        chatArrayList!!.add(ChatModel(objMessageData.optLong("timestamp"),objMessageData.optString("message"),objMessageData.optString("send_by")))
                                    }
                                    chatAdapter!!.notifyDataSetChanged()
                                    findViewById<RecyclerView>(R.id.rvChat).smoothScrollToPosition(chatAdapter!!.itemCount)
                                }
                            }

                        } else {
                            // A reply with error true shows the server's message in a dialog, and
                            // the list is not changed.
                            AppUtil.showDialogOkButton(
                                this@ChatActivity,
                                message
                            )
                        }
                    } catch (e: JSONException) {
                        // A reply that does not parse as JSON is only printed; the dialog is
                        // already gone.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(
                call: Call<String?>,
                throwable: Throwable
            ) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + throwable.message)
            }
        })
    }

    /**
     * Posts one message. sent is the entry the click handler added, and it is the item notSent
     * removes.
     */
    private fun saveMessages(message: String, sent: ChatModel){
        val request: JSONObject
        request = JSONObject()
        request.put("user_id",QRPrefs.getInstance(this).id)
        request.put("message_user_id",sender_id)
        request.put("message",message)
        // A message that was not sent leaves the list, goes back to the input, and the user is told why.
        val notSent = { reason: String ->
            chatArrayList!!.remove(sent)
            chatAdapter?.notifyDataSetChanged()
            findViewById<EditText>(R.id.et_typeAMessage).setText(message)
            AppUtil.showToast(this, reason)
        }

        // When offline, nothing is sent and the message is returned to the input at once.
        if (!AppUtil.isNetworkConnected(this)) {
            notSent(getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface = ApiClient.getClient(this@ChatActivity).create(
            ApiInterface::class.java
        )

        Log.e(TAG, ":request_json =  ---> $request")
        val encodedReq = AppUtil.ParseData2Send(request.toString())
        Log.e(
            TAG,
            "onRequest: encodedReq =  ---> $encodedReq"
        )
        val calls = apiInterface.sendMessage(encodedReq)
        // On success the result is only logged; a failure, an empty reply or an error reply
        // un-sends the message.
        calls.enqueue(object : Callback<String?> {
            override fun onResponse(
                call: Call<String?>,
                response: Response<String?>
            ) {

                // Unlike the history call, no progress dialog is used here, so the user can keep
                // typing while the post is in flight.
                if (response.body() != null) {
                    val res = response.body()
                    Log.e(
                        TAG,
                        "onResponse:  ---> $response"
                    )
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(
                            this@ChatActivity,
                            res!!
                        )
                    )
                    try {
                        val objJsonResponse = JSONObject(AppUtil.getJsonResult(this@ChatActivity, res))
                        // Only an explicit error true un-sends the message. A reply that fails to
                        // parse lands in the catch and leaves the message in the list.
                        if (objJsonResponse.optBoolean("error")) notSent(objJsonResponse.optString("message"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else notSent(getString(R.string.message_not_sent))
            }

            // Called on network or conversion failure. The message goes back to the input with the
            // generic not-sent text.
            override fun onFailure(
                call: Call<String?>,
                throwable: Throwable
            ) {
                notSent(getString(R.string.message_not_sent))
                Log.e(TAG, "getFailure: " + throwable.message)
            }
        })
    }
}
