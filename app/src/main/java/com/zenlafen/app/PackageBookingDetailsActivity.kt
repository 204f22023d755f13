/*
 * Shows the details of one package booking and lets the user cancel it while its status is
 * pending. On creation the screen reads the booking id from the launching intent, wires its
 * buttons, binds an adapter to a row list and asks the server for the details. The reply fills
 * that list with label and value rows, replaces the hotel id that the chat button sends, and
 * decides whether the cancel button shows. Cancelling asks for confirmation first, then posts a
 * cancel request; on success it sets the result to OK and offers to close the screen. Both
 * requests are encoded through AppUtil, and a non-cancelable progress dialog blocks input until a
 * reply or failure arrives.
 */
package com.zenlafen.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.zenlafen.app.adapter.BookingDetailsAdapter
import com.zenlafen.app.model.CommonDropDownModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import kotlinx.android.synthetic.main.activity_package_booking_details.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PackageBookingDetailsActivity : AppCompatActivity() {

    /**
     * Created in bookingDetailsAdapter, which initialize calls before getBookingDetails, so the
     * non-null assertion in the response handler depends on that order.
     */
    var adapter: BookingDetailsAdapter? = null
    val context: Context = this@PackageBookingDetailsActivity
    val TAG = "PackageBookingDetail"

    /**
     * Rows for the list, each a label and a value text; it is handed to the adapter, and the
     * details response appends to it before calling notifyDataSetChanged.
     */
    var arrayList = ArrayList<CommonDropDownModel>()
    /**
     * Set once in initialize; sent with the details request and passed to the cancel dialog.
     */
    var booking_id = ""
    /**
     * Starts empty and is overwritten only by a successful details response.
     */
    var hotel_id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_booking_details)
        initialize()
    }

    private fun initialize() {
        // Prefixing an empty string turns a missing extra into the text "null", so booking_id is
        // never a Kotlin null.
        booking_id = "" + intent.getStringExtra("booking_id")
        clickListeners()
        // The adapter must exist before the request starts, because the response handler notifies
        // it.
        bookingDetailsAdapter()
        getBookingDetails()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            onBackPressed()
        }

        // Cancelling always targets the booking id read in initialize.
        tvCancelBooking.setOnClickListener {
            cancelBookingDialog(booking_id)
        }

        tvChatUS.setOnClickListener {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("sender_id", hotel_id)
            startActivity(intent)
            // Uses the same fade pair as onBackPressed, so opening and leaving screens look alike.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        }
    }

    private fun bookingDetailsAdapter() {
        adapter = BookingDetailsAdapter(context, arrayList)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }


    /**
     * Also reached from the success dialog after a cancel, so that path closes with the same fade.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun getBookingDetails() {

        val request = JSONObject()
        val prefs = QRPrefs.getInstance(context)!!

        // Each request pairs the stored user id with this booking id.
        request.put("user_id", prefs.id)
        request.put("booking_id", booking_id)

        // The check runs after the JSON is built but before any dialog or list change, so offline
        // the screen keeps its current rows and only shows a toast.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val mDialog = MyCustomProgressDialog(context)
        mDialog.setCancelable(false)

        if (!mDialog.isShowing)
            mDialog.show()

        Log.e(TAG, ":request_json =  ---> $request")
        // The body is sent as this encoded string, and replies are read back through
        // AppUtil.getJsonResult before parsing.
        val encodedReq = AppUtil.ParseData2Send(request.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        // Emptying the list before appending keeps rows from an earlier load from repeating.
        arrayList.clear()

        val call = apiService.packageBookingDetails(encodedReq)
        call.enqueue(object : Callback<String> {

            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Dismissed first so the progress dialog goes away whatever the reply holds.
                mDialog.dismiss()
                // A null body gives no message and no rows; only the progress dialog is closed.
                if (response.body() != null) {
                    val responseString = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, responseString))

                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, responseString))

                        // optBoolean yields false when "error" is absent, so a reply without that
                        // key is treated as success.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        if (!error) {

                            val data = jsonObject.optJSONObject("data")

                            // hotel_id becomes the chat sender_id; until this response arrives,
                            // tvChatUS opens the chat with the initial hotel_id.
                            hotel_id = data.optString("hotel_id")

                            // Rows are added in display order, each value prefixed with ": ", so a
                            // reservation id of 57 shows as ": 57".
                            arrayList.add(

                                CommonDropDownModel("ID", ": " + data.optString("reservation_id"))
                            )


                            arrayList.add(
                                CommonDropDownModel("Package", ": " + data.optString("title"))
                            )

                            // The dollar sign is prepended to the raw text, so a price of "120"
                            // shows as ": $120", and a missing price shows as ": $".
                            arrayList.add(
                                CommonDropDownModel(
                                    "Total Amount",
                                    ": $" + data.optString("price")
                                )
                            )

                            arrayList.add(
                                CommonDropDownModel(
                                    "Room Type",
                                    ": " + data.optString("room_type")
                                )
                            )

                            arrayList.add(
                                CommonDropDownModel(
                                    "Check-in Date",
                                    ": " + data.optString("check_in_date")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel("Days", ": " + data.optString("day"))
                            )
                            arrayList.add(
                                CommonDropDownModel("Nights", ": " + data.optString("night"))
                            )

                            arrayList.add(
                                CommonDropDownModel("Members", ": " + data.optString("members"))
                            )

                            arrayList.add(
                                CommonDropDownModel("Status", ": " + data.optString("status"))
                            )

                            arrayList.add(
                                CommonDropDownModel(
                                    "Description",
                                    ": " + data.optString("description")
                                )
                            )

                            // The comparison is exact and case-sensitive, so "pending" or any
                            // other status hides the cancel button.
                            if ("Pending" == data.optString("status")) {
                                tvCancelBooking.visibility = View.VISIBLE
                            } else {
                                tvCancelBooking.visibility = View.GONE
                            }
                            // One full refresh after all ten rows are added, rather than one
                            // notification per row.
                            adapter!!.notifyDataSetChanged()

                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // Network or conversion failures are only logged, so the user sees the screen close
            // its progress dialog with no rows.
            override fun onFailure(call: Call<String>, t: Throwable) {
                mDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }


    /**
     * Reuses the dialog_error layout as a yes or no confirmation; taps outside and the back key
     * cannot dismiss it.
     */
    private fun cancelBookingDialog(booking_id: String) {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)


        val tv_yes = dialog.findViewById(R.id.tv_yes) as TextView
        val tv_no = dialog.findViewById(R.id.tv_no) as TextView
        val tv_title = dialog.findViewById(R.id.tv_title) as TextView
        val tv_message = dialog.findViewById(R.id.tv_message) as TextView
        tv_title.text = context.getString(R.string.app_name)
        tv_message.text = "Are you sure, you want to cancel this booking?"
        // The confirm button carries the ok text, and tv_no is made visible because the shared
        // layout is also used with a single button.
        tv_yes.text = context.getString(R.string.ok)
        tv_no.visibility = View.VISIBLE



        tv_yes.setOnClickListener {
            dialog.dismiss()

            // The cancel request runs only after the user confirms; tv_no just closes the dialog.
            cancelBookingAPI(booking_id)}

        tv_no.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun cancelBookingAPI(booking_id: String) {
        val request = JSONObject()
        val prefs = QRPrefs.getInstance(context)!!

        request.put("user_id", prefs.id)
        request.put("booking_id", booking_id)
        // The cancel request always sends the fixed status value "4" along with the user and
        // booking ids.
        request.put("status", "4")

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val mDialog = MyCustomProgressDialog(context)
        mDialog.setCancelable(false)

        if (!mDialog.isShowing)
            mDialog.show()

        Log.e(TAG, ":request_json =  ---> $request")
        val encodedReq = AppUtil.ParseData2Send(request.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")


        // This uses the same encoding, progress dialog and reply parsing as getBookingDetails, but
        // calls the cancel endpoint.
        val call = apiService.cancelBooking(encodedReq)
        call.enqueue(object : Callback<String> {

            override fun onResponse(call: Call<String>, response: Response<String>) {
                mDialog.dismiss()
                if (response.body() != null) {
                    val responseString = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, responseString))

                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, responseString))

                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        // On success the server message is shown in the same two-button layout
                        // used for confirmation.
                        if (!error) {
                            val dialog = Dialog(context, R.style.dialogTheme)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setContentView(R.layout.dialog_error)


                            val tv_yes = dialog.findViewById(R.id.tv_yes) as TextView
                            val tv_no = dialog.findViewById(R.id.tv_no) as TextView
                            val tv_title = dialog.findViewById(R.id.tv_title) as TextView
                            val tv_message = dialog.findViewById(R.id.tv_message) as TextView
                            tv_title.text = context.getString(R.string.app_name)
                            tv_message.text = message
                            tv_yes.text = context.getString(R.string.ok)
                            tv_no.visibility = View.VISIBLE
                            // The result is set once the booking is cancelled, so the caller gets
                            // RESULT_OK however this screen is then left.
                            setResult(Activity.RESULT_OK, Intent())
                            // Confirming leaves the screen through onBackPressed, which finishes
                            // it with the fade and hands back the result set above.
                            tv_yes.setOnClickListener {
                                dialog.dismiss()
                                onBackPressed()
                            }


                            // Declining only closes the dialog; the screen stays open with its old
                            // rows and the cancel button still visible.
                            tv_no.setOnClickListener { dialog.dismiss() }
                            dialog.show()

                        } else {
                            // A server error shows its message in a single-button dialog, and the
                            // result stays unset.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // As with the details request, failures are only logged after the progress dialog is
            // closed.
            override fun onFailure(call: Call<String>, t: Throwable) {
                mDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
