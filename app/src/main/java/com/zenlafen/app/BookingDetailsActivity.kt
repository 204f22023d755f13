/*
 * Shows one booking's details fetched from the server and lets the user cancel it or open a chat
 * with its hotel. onCreate leads to initialize, which reads booking_id from the intent, wires the
 * click listeners, binds the RecyclerView to arrayList and then calls getBookingDetails. On
 * success, that request fills the header views, stores hotel_id for the chat button, rebuilds
 * arrayList as label/value rows and shows or hides the cancel button by status. Cancelling goes
 * through a confirmation dialog to cancelBookingAPI, whose success dialog leaves the screen
 * through onBackPressed. The adapter and arrayList are shared state: the list is changed in place
 * and the adapter is notified, so the adapter must exist before the first response arrives.
 */
package com.zenlafen.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.adapter.BookingDetailsAdapter
import com.zenlafen.app.model.CommonDropDownModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_booking_details.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingDetailsActivity : AppCompatActivity() {

    /**
     * The activity itself, used as the context for dialogs, toasts, preferences and the API
     * client.
     */
    val context: Context = this
    val TAG: String = "MyBookingsActivity"

    /**
     * Set once in initialize and sent as the booking id by both requests.
     */
    var booking_id: String = ""
    /**
     * Stays empty until getBookingDetails succeeds, so tapping chat before then passes an empty
     * sender_id.
     */
    var hotel_id: String = ""

    /**
     * Created in bookingDetailsAdapter; the success handler dereferences it with !!, so it must be
     * created before any response is handled.
     */
    var adapter: BookingDetailsAdapter? = null
    /**
     * The same instance is handed to the adapter, so it is cleared and refilled rather than
     * replaced; a new list would not be seen by the adapter.
     */
    var arrayList = ArrayList<CommonDropDownModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking_details)

        initialize()
    }

    private fun initialize() {

        // If the extra is missing, getStringExtra returns null and toString() turns it into the
        // text "null", which is then used as the id.
        booking_id = intent.getStringExtra("booking_id").toString()

        clickListeners()

        // The adapter is bound before the request starts, so the response handler can notify it.
        bookingDetailsAdapter()

        getBookingDetails()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvCancelBooking).setOnClickListener {
            // Reads booking_id when clicked, so it always uses the id from the intent.
            cancelBookingDialog(booking_id)
        }

        findViewById<TextView>(R.id.tvChatUS).setOnClickListener {
            // hotel_id is read when clicked, so after the details load it carries the server's
            // value.
            startActivity(Intent(context, ChatActivity::class.java)
                .putExtra("sender_id", hotel_id)
            )
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    private fun bookingDetailsAdapter() {

        adapter = BookingDetailsAdapter(context, arrayList)

        recyclerView.layoutManager = LinearLayoutManager(context)
        // The list's size never changes the RecyclerView's own dimensions, which lets it skip some
        // layout passes.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    /**
     * Adds a fade transition to every exit, including the one made after a successful cancel.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    //------------------API-------------------

    private fun getBookingDetails() {

        // Request body for the details call: the logged-in user's id from QRPrefs plus booking_id,
        // sent as JSON text.
        val orderDetails = JSONObject()

        val qrPrefs = QRPrefs.getInstance(context)

        orderDetails.put("user_id", qrPrefs.id)
        orderDetails.put("booking_id", booking_id)

        // With no network, a toast is shown and nothing else happens: no dialog, no request, and
        // the list keeps its old rows.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, getString(R.string.internet_connection_not_available))
            return
        }
        val postService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        // The progress dialog cannot be dismissed by the user; onResponse and onFailure both
        // dismiss it.
        progressDialog.setCancelable(false)

        if (!progressDialog.isShowing)
            progressDialog.show()

        Log.e(TAG, ":request_json =  ---> $orderDetails")
        // The body is sent in the form produced by AppUtil.ParseData2Send, not as raw JSON.
        val encodedReq: String? = AppUtil.ParseData2Send(orderDetails.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        // Cleared before the call so that a repeated load does not duplicate rows; the rows are
        // added again only on success.
        arrayList.clear()

        val call = postService.bookingDetails(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()

                // Retrofit gives a null body for unsuccessful HTTP responses, so in that case only
                // the progress dialog closes.
                if (response.body() != null) {
                    val responseString = response.body()

                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, responseString))

                    try {
                        // getJsonResult turns the raw response into JSON text; a parse failure
                        // goes to the JSONException handler below.
                        val jsonObject =
                            JSONObject(AppUtil.getJsonResult(context, responseString))

                        // optBoolean returns false when "error" is absent, so such a response is
                        // treated as success.
                        val error: Boolean = jsonObject.optBoolean("error")
                        val message: String = jsonObject.optString("message")

                        if (!error) {

                            val data = jsonObject.optJSONObject("data")

                            tvHotelName.text = data.optString("hotel_name")
                            tvHotelAddress.text = AppUtil.checkNull(data.optString("location"))

                            hotel_id = data.optString("hotel_id")

                            // Each row pairs a label with the value prefixed by ": ", e.g.
                            // reservation_id "R12" becomes ("ID", ": R12").
                            arrayList.add(
                                CommonDropDownModel(
                                    "ID",
                                    ": " + data.optString("reservation_id")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Guest Name",
                                    ": " + data.optString("guest_name")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Guest Email",
                                    ": " + data.optString("guest_email")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Guest Mobile No.",
                                    ": " + data.optString("guest_address")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Total Room",
                                    ": " + data.optString("total_room")
                                )
                            )
                            // Amount rows use the ": $" prefix, so a total_price of "150" shows as
                            // ": $150".
                            arrayList.add(
                                CommonDropDownModel(
                                    "Total Amount",
                                    ": $" + data.optString("total_price")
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
                                    "Incidental Amount",
                                    ": $" + data.optString("incidental_amount")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Check-in Date",
                                    ": " + data.optString("check_in_date")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Check-in Time",
                                    ": " + data.optString("check_in_time")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Check-out Date",
                                    ": " + data.optString("check_out_date")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Check-out Time",
                                    ": " + data.optString("check_out_time")
                                )
                            )
                            arrayList.add(
                                CommonDropDownModel(
                                    "Status",
                                    ": " + data.optString("status")
                                )
                            )
                            // The request text passes through AppUtil.checkNullWithNotAvailable
                            // before it is displayed.
                            arrayList.add(
                                CommonDropDownModel(
                                    "Extra Request",
                                    ": " + AppUtil.checkNullWithNotAvailable(data.optString("request"))
                                )
                            )

                            // Cancelling is only offered while the booking is still open
                            if (
                                "Cancelled" != data.optString("status")
                                && "Check Out" != data.optString("status")
                                && "Cancelled by Master" != data.optString("status")
                                && "Checked In" != data.optString("status")
                            )
                            // For example, status "Pending" matches none of the four closed
                            // statuses and shows the button, while "Checked In" hides it.
                            tvCancelBooking.visibility = View.VISIBLE
                            else
                                tvCancelBooking.visibility = View.GONE

                            // Called once, after all fourteen rows are added, so the list redraws
                            // in a single pass.
                            adapter!!.notifyDataSetChanged()

                        } else {
                            // The server's message is shown and the list stays empty, because it
                            // was cleared before the call.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // Network or conversion failures are only logged, so the user sees the screen with no
            // rows.
            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun cancelBookingDialog(bookingId: String) {
        // The confirmation reuses the dialog_error layout; back presses and outside touches are
        // disabled, so the user must pick Yes or No.
        val dialog = Dialog(context,R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.setContentView(R.layout.dialog_error)

        val tvYes: TextView = dialog.findViewById(R.id.tv_yes)
        val tvNo: TextView = dialog.findViewById(R.id.tv_no)
        val tvTitle: TextView = dialog.findViewById(R.id.tv_title)
        val tvMessage: TextView = dialog.findViewById(R.id.tv_message)


        tvTitle.text = context.getString(R.string.app_name)
        tvMessage.text = "Are you sure, you want to cancel this booking?"
        // The confirm button uses the ok string, and the No button is made visible for this dialog
        // only.
        tvYes.text = context.getString(R.string.ok)

        tvNo.visibility = View.VISIBLE

        // The dialog closes before the request starts, and the bookingId captured when the dialog
        // was opened is used.
        tvYes.setOnClickListener {
            dialog.dismiss()
            cancelBookingAPI(bookingId)
        }
        tvNo.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun cancelBookingAPI(bookingId: String) {

        // Same request shape as the details call: user id plus booking id.
        val orderDetails = JSONObject()

        val qrPrefs = QRPrefs.getInstance(context)

        orderDetails.put("user_id", qrPrefs.id)
        orderDetails.put("booking_id", bookingId)

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, getString(R.string.internet_connection_not_available))
            return
        }
        val postService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)

        if (!progressDialog.isShowing)
            progressDialog.show()

        Log.e(TAG, ":request_json =  ---> $orderDetails")
        val encodedReq: String? = AppUtil.ParseData2Send(orderDetails.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")


        // arrayList is not touched here; the screen is left on success, not refreshed.
        val call = postService.cancelOrder(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()

                if (response.body() != null) {
                    val responseString = response.body()

                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, responseString))

                    try {
                        val jsonObject =
                            JSONObject(AppUtil.getJsonResult(context, responseString))

                        val error: Boolean = jsonObject.optBoolean("error")
                        val message: String = jsonObject.optString("message")

                        if (!error) {

                            // On success, the server's message appears in a single-button dialog;
                            // No is hidden, so OK is the only way out.
                            val dialog = Dialog(context,R.style.dialogTheme)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)

                            dialog.setContentView(R.layout.dialog_error)

                            val tvYes: TextView = dialog.findViewById(R.id.tv_yes)
                            val tvNo: TextView = dialog.findViewById(R.id.tv_no)
                            val tvTitle: TextView = dialog.findViewById(R.id.tv_title)
                            val tvMessage: TextView = dialog.findViewById(R.id.tv_message)


                            tvTitle.text = context.getString(R.string.app_name)
                            tvMessage.text = message
                            tvYes.text = context.getString(R.string.ok)

                            tvNo.visibility = View.GONE


                            tvYes.setOnClickListener {
                                dialog.dismiss()
                                // Closing through onBackPressed finishes this screen with the fade
                                // transition once the cancellation is confirmed.
                                onBackPressed()
                            }
                            tvNo.setOnClickListener {
                                dialog.dismiss()
                            }

                            dialog.show()
                        } else {
                            // On a server-side error, a message dialog is shown and the user stays
                            // on the details screen.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // As with the details call, a failed cancel is only logged, and the booking view stays
            // unchanged.
            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
    //------------------API_END----------------

}
