/*
 * Shows the signed-in user's booked room keys in a list and opens a chosen key as an image in a
 * dialog. onCreate sets up the adapter and back button, then requests the keys from the server
 * once. The asynchronous response fills the shared arrayList and refreshes the adapter that was
 * built around that same list. Tapping a row hands its model back through the adapter's callback,
 * and a non-empty room_key is Base64-decoded into a bitmap for the dialog. Leaving the screen uses
 * a fade transition.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.zenlafen.app.adapter.QrKeyAdapter
import com.zenlafen.app.model.QrKeyModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_qr_keys.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QrKeysActivity : AppCompatActivity() {

    val context: Context = this
    val TAG = "QrKeysActivity"

    var adapter: QrKeyAdapter? = null
    /**
     * Passed to the adapter at construction; getQrKeys mutates this same instance in place rather
     * than reassigning it, then calls notifyDataSetChanged.
     */
    var arrayList = ArrayList<QrKeyModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_keys)
        initialize()
    }

    private fun initialize() {
        // The adapter is built before getQrKeys() runs, because the response callback
        // dereferences it with adapter!!.
        setQrKeyAdapter()
        clickListeners()
        getQrKeys()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            this.onBackPressed()
        }
    }

    private fun setQrKeyAdapter() {
        adapter = QrKeyAdapter(context, arrayList, object : QrKeyAdapter.QrKeyInterface {
            override fun showKey(model: QrKeyModel, pos: Int) {
                // An empty room_key gets a toast instead of the dialog, since there would be
                // nothing to decode.
                if (model.room_key.length == 0) {
                    AppUtil.showToast(context, "Key not available.")
                } else {
                    showKey(model.room_key)
                }
            }

        })
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        // Tells RecyclerView that adapter changes don't alter its own size, so it can skip
        // relaying out itself when rows change.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun showKey(txt: String) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_qr_image)
        val image = dialog.findViewById(R.id.imageView) as ImageView
        // room_key is treated as Base64 text of an encoded image. Base64.decode throws
        // IllegalArgumentException on invalid input, and decodeByteArray returns null when the
        // bytes are not a decodable image.
        val decodedString = Base64.decode(txt, Base64.DEFAULT)
        val decodedByte = BitmapFactory.decodeByteArray(
            decodedString,
            0,
            decodedString.size
        )
        // Glide receives the already decoded Bitmap and places it into the dialog's ImageView.
        Glide.with(context)
            .asBitmap()
            .load(decodedByte)
            .into(image)
        dialog.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed() finishes the activity, so the fade pair applies to this
        // exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private fun getQrKeys() {
        // Emptied before the request so that a response rebuilds the rows from nothing instead of
        // appending to an earlier load.
        arrayList.clear()
        tvNoRecord.visibility = View.GONE
        val request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)

        // When offline, the method returns before any dialog or request is made, and the no-record
        // label stays hidden.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        // Not cancelable, so the user can't dismiss it while waiting; each callback below
        // dismisses it.
        progressDialog.setCancelable(false)

        progressDialog.show()
        Log.e(TAG, ":request_json =  ---> $request_json")
        // The request JSON is sent through AppUtil.ParseData2Send, and the response body goes
        // through AppUtil.getJsonResult before it is parsed.
        val encodedReq = AppUtil.ParseData2Send(request_json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call = apiService.getBookedRoomKeys(encodedReq)
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                // Retrofit on Android delivers these callbacks on the main thread, so the views
                // can be touched directly.
                if (progressDialog.isShowing)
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
                        // optBoolean returns false when "error" is absent, so a response without
                        // that key is handled as success.
                        if (obj.optBoolean("error") == false) {
                            val jsonArray = obj.optJSONArray("data")

                            // A missing or empty "data" skips the loop. For example, "data": []
                            // leaves arrayList at size 0, and tvNoRecord is shown after the
                            // refresh.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (i in 0 until jsonArray.length()) {
                                    val job = jsonArray.optJSONObject(i)
                                    val hotel_name = job.optString("hotel_name")
                                    val hotel_id = job.optString("hotel_id")
                                    val room_number = job.optString("room_number")
                                    val room_id = job.optString("room_id")
                                    val floor_number = job.optString("floor_number")
                                    val building_number = job.optString("building_number")
                                    val reservation_id = job.optString("reservation_id")
                                    // Only card_no and room_key go through AppUtil.checkNull. The
                                    // other fields keep optString's result, which is "" for a
                                    // missing key.
                                    val card_no = AppUtil.checkNull(job.optString("card_no"))
                                    val room_key = AppUtil.checkNull(job.optString("room_key"))
                                    arrayList.add(
                                        QrKeyModel(
                                            hotel_name,
                                            hotel_id,
                                            room_number,
                                            room_id,
                                            floor_number,
                                            building_number,
                                            reservation_id,
                                            card_no,
                                            room_key
                                        )
                                    )
                                }
                            }
                            // Called even when nothing was added, so the adapter reflects the list
                            // that was cleared at the start.
                            adapter!!.notifyDataSetChanged()

                            if (arrayList.size == 0) {
                                tvNoRecord.visibility = View.VISIBLE
                            }
                        } else {
                            // When "error" is true the server's message is shown in an OK dialog
                            // and the list stays empty.
                            AppUtil.showDialogOkButton(context, obj.optString("message"))
                        }
                    } catch (e: JSONException) {
                        // A malformed body is only printed. The progress dialog has already been
                        // dismissed, so the screen just stays empty.
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                // On a network failure the error is logged and nothing is shown to the user.
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
