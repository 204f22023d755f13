/*
 * Fetches the signed-in user's room keys from the server, lists them, and shows a tapped key as a
 * QR image in a dialog. onCreate calls initialize, which attaches a RecyclerView adapter built
 * over arrayList, wires the back button and starts getQrKeys. getQrKeys sends the stored user id.
 * Its Retrofit callback parses the reply, fills arrayList and tells the adapter to refresh. Taps
 * come back through the adapter's QrKeyInterface into showKey, which decodes the key and displays
 * it.
 */
package com.zenlafen.app

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenlafen.app.adapter.QrKeyAdapter
import com.zenlafen.app.model.QrKeyModel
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

class OfflineQrKeyActivity : AppCompatActivity() {
    val TAG: String = "OfflineQrKeyActivity"
    /**
     * An Activity is itself a Context, so this initializer can refer to this; every toast, dialog,
     * prefs lookup and API client in the class uses it.
     */
    val context: Context = this
    /**
     * The adapter is given this same list instance, so entries that getQrKeys adds appear once
     * notifyDataSetChanged is called; the list is cleared and refilled but never replaced.
     */
    var arrayList = ArrayList<QrKeyModel>()
    /**
     * Nullable only because it is built in setQrKeyAdapter after construction rather than at
     * declaration.
     */
    var adapter: QrKeyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_qr_key)
        initialize()
    }

    private fun initialize() {
        // The adapter must exist before getQrKeys() runs, because the response callback calls
        // adapter!! on it.
        setQrKeyAdapter()
        clickListeners()
        getQrKeys()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
    }

    private fun setQrKeyAdapter() {
        adapter =
            QrKeyAdapter(
                context,
                arrayList,
                object : QrKeyAdapter.QrKeyInterface {
                    override fun showKey(
                        model: QrKeyModel,
                        pos: Int
                    ) {
                        // Only a non-empty key reaches the dialog; an empty one gets a toast
                        // instead.
                        if(model.room_key.length == 0){
                            AppUtil.showToast(context, "Key not available.")
                        } else{
                            this@OfflineQrKeyActivity.showKey(model.room_key)
                        }
                    }
                },
            )
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun showKey(txt: String) {
        // A new Dialog is built on each tap and no reference is kept, so each tap shows its own
        // copy.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_qr_image)

        val ivQR = dialog.findViewById<View>(R.id.imageView) as ImageView

        // The key is a Base64-encoded QR image
        val decodedBytes = Base64.decode(txt, Base64.DEFAULT)

        // Turns the decoded bytes into a Bitmap, which Glide then loads into the dialog's
        // ImageView.
        val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

        Glide.with(context).asBitmap().load(decodedBitmap).into(ivQR)

        dialog.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed so the closing transition uses fade animations instead of
        // the default one.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    //--------------getQrKeys api calling------
    private fun getQrKeys() {
        // Clearing first and hiding tvNoRecord lets a reload start with no old entries and no
        // stale empty message.
        arrayList.clear()

        findViewById<TextView>(R.id.tvNoRecord).visibility = View.GONE
        val jsonObject = JSONObject()

        val pref = QRPrefs.getInstance(context)

        // The request is just {"user_id": <stored id>}; it goes through AppUtil.ParseData2Send
        // before being sent.
        jsonObject.put("user_id", pref.id)

        if (!AppUtil.isNetworkConnected(this@OfflineQrKeyActivity.context)) {
            AppUtil.showToast(
                this@OfflineQrKeyActivity.context,
                this@OfflineQrKeyActivity.context.getString(R.string.internet_connection_not_available),
            )
            return
        }

        val apiInterface = ApiClient.getClient(this@OfflineQrKeyActivity.context).create(
            ApiInterface::class.java
        )

        val dialog = MyCustomProgressDialog(this@OfflineQrKeyActivity.context)

        // Non-cancelable so the user cannot dismiss it while the call is pending; the callbacks
        // dismiss it on both outcomes.
        dialog.setCancelable(false)
        dialog.show()

        Log.e(TAG, ":request_json =  ---> $jsonObject")
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call = apiInterface.mannualKeysList(encodedReq)
        // On Android, Retrofit delivers these callbacks on the main thread, which is why they can
        // touch views and the adapter directly.
        call.enqueue(object : Callback<String> {
            override fun onResponse(
                call: Call<String>,
                response: Response<String>
            ) {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }

                // Retrofit leaves body() null for non-2xx responses, so those end here with only
                // the progress dialog dismissed.
                if (response.body() != null) {
                    val res = response.body().toString()
                    Log.e(
                        TAG,
                        "onResponse:  ---> "
                                + response
                    )
                    Log.e(
                        TAG,
                        "onResponse:  ---> "
                                + AppUtil.getJsonResult(this@OfflineQrKeyActivity.context, res)
                    )

                    try {

                        val result = AppUtil.getJsonResult(this@OfflineQrKeyActivity.context, res)

                        val resultObject = JSONObject(result)

                        // optBoolean returns false when "error" is missing, so a reply without
                        // that field is handled as success.
                        val error = resultObject.optBoolean("error")
                        val message = resultObject.optString("message")

                        if (!error) {
                            val jArray = resultObject.optJSONArray("data")
                            // A missing or empty "data" array skips the loop but still reaches the
                            // refresh and the size check below, so the user sees tvNoRecord.
                            if (jArray != null && jArray.length() > 0) {
                                for (j in 0 until jArray.length()) {
                                    val jsonObject: JSONObject = jArray.optJSONObject(j)

                                    // Argument order must match the QrKeyModel constructor.
                                    // card_no and room_key go through AppUtil.checkNull, while the
                                    // other fields take optString's result directly, which is ""
                                    // for a missing name.
                                    arrayList.add(QrKeyModel(
                                        jsonObject.optString("hotel_name"),
                                        jsonObject.optString("hotel_id"),
                                        jsonObject.optString("room_number"),
                                        jsonObject.optString("room_id"),
                                        jsonObject.optString("floor_number"),
                                        jsonObject.optString("building_number"),
                                        jsonObject.optString("reservation_id"),
                                        AppUtil.checkNull(jsonObject.optString("card_no")),
                                        AppUtil.checkNull(jsonObject.optString("room_key"))))
                                }
                            }
                            adapter!!.notifyDataSetChanged()

                            if (arrayList.size == 0) {
                                findViewById<TextView>(R.id.tvNoRecord).visibility = View.VISIBLE
                            }
                        } else {
                            // A server-reported error shows its message in an OK dialog; the list
                            // stays empty and tvNoRecord stays hidden.
                            AppUtil.showDialogOkButton(this@OfflineQrKeyActivity.context, message)
                        }
                    } catch (e: JSONException) {

                        // Unparseable JSON is only logged; the list stays as it was and no empty
                        // message is shown.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(
                call: Call<String>,
                throwable: Throwable
            ) {
                // Network or conversion failures only close the progress dialog and log the
                // message; nothing is shown to the user.
                dialog.dismiss()
                Log.e(TAG, "getFailure: " + throwable.message)
            }
        })
    }
}
