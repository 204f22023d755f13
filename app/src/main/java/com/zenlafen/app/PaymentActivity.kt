/*
 * Shows the price breakdown of one booking and lets the user pay it from their wallet, with an
 * optional promo code. The booking id, hotel id and prices come from the launching Intent;
 * callApiShowAmount then fetches the wallet balance and fills the labels. The Pay button compares
 * totalPayAmount with wallet_amount. It either confirms the booking or opens MyWalletActivity with
 * request code 101, and a RESULT_OK from that screen triggers a fresh wallet fetch. The promo flow
 * is callPromoCodeApi, then promoCodeDialog, then applyPromoCode, and those steps share
 * isPromoApplied, promo_code, coupon_id and totalPayAmount with the wallet refresh and the remove
 * button. Each of the four requests builds JSON and checks the network. Each then shows a progress
 * dialog, encodes the body with AppUtil.ParseData2Send, enqueues it through Retrofit, and reads
 * the "error" and "message" fields from the decoded reply.
 */
package com.zenlafen.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.adapter.PromoCodeAdapter
import com.zenlafen.app.model.PromoCodeModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_payment.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback

class PaymentActivity : AppCompatActivity() {

    /**
     * Activity reference used for dialogs, toasts, QRPrefs and the Retrofit client.
     */
    private val context = this@PaymentActivity
    val TAG = "PaymentActivity"
    /**
     * Booking id sent as "partial_id" when the booking is confirmed; toString() turns a missing
     * extra into the text "null" instead of failing.
     */
    var id: String = ""
    var hotel_id: String = ""

    /**
     * Base amount to pay without a promo, and the value totalPayAmount falls back to whenever a
     * promo is removed or not applied.
     */
    var total_amount: Double = 0.0
    var incidental_amount: Double = 0.0
    /**
     * Balance parsed from the wallet response; stays 0.0 until the first successful fetch.
     */
    var wallet_amount: Double = 0.0
    /**
     * Room price; sent as "amount" when a coupon is verified.
     */
    var total_price: Double = 0.0
    var fromPickup: Boolean = false

    /**
     * Amount shown on the Pay button and compared with the wallet balance; either total_amount or
     * the server's discounted remainder plus incidentals.
     */
    var totalPayAmount: Double = 0.0

    /**
     * Coupon code sent with the booking confirmation; empty while no promo is applied.
     */
    var promo_code = ""
    var coupon_id = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        initalize()
    }

    private fun initalize() {

        id = intent.getStringExtra("id").toString()
        hotel_id = intent.getStringExtra("hotel_id").toString()
        total_price = intent.getStringExtra("total_price")!!.toDouble()
        incidental_amount = intent.getStringExtra("incidental_amount")!!.toDouble()
        total_amount = intent.getStringExtra("total_amount")!!.toDouble()
        // The screen starts with no promo, so the payable amount is the plain total.
        totalPayAmount = total_amount

        // Listeners are attached even when the wallet fetch returns early for lack of network, so
        // Pay still works against a 0.0 balance.
        callApiShowAmount()
        setClickListener()
    }

    /**
     * Gates the promo list and tells the wallet refresh whether to keep the discounted amount.
     */
    var isPromoApplied: Boolean = false

    /**
     * Switches the promo label between a green "<code> Applied!" state with the remove icon
     * visible and a blue "Apply Promocode" state with it hidden.
     */
    private fun setPromoText(promoApplied: Boolean, s: String) {
        if (promoApplied) {
            tvPromoCode.text = s + " Applied!"
            tvPromoCode.setTextColor(ContextCompat.getColor(context, R.color.green))
            ivRemovePromo.visibility = View.VISIBLE
        } else {

            ivRemovePromo.visibility = View.GONE
            tvPromoCode.text = "Apply Promocode"
            tvPromoCode.setTextColor(ContextCompat.getColor(context, R.color.blue))
        }
    }

    private fun setClickListener() {
        ivBack.setOnClickListener {
            onBackPressed()
        }

        // Undoes a promo locally with no server call, e.g. a discounted 95.0 goes back to a
        // total_amount of 120.0 and the code is cleared before confirmation.
        ivRemovePromo.setOnClickListener {
            isPromoApplied = false
            coupon_id = ""
            promo_code = ""
            totalPayAmount = total_amount
            tvPay.text = "Pay $" + totalPayAmount
            setPromoText(isPromoApplied, "")


        }

        // The list only opens while no promo is applied, so changing codes requires removing the
        // current one first.
        tvPromoCode.setOnClickListener {
            if (!isPromoApplied) callPromoCodeApi()

        }

        tvPay.setOnClickListener {

                // This compares the amount the Pay button shows. A balance exactly equal to it
                // counts as enough.
                if (totalPayAmount <= wallet_amount) {
                    // For example, pay 95.0 with a wallet of 100.0 takes this branch, and a wallet
                    // of 90.0 takes the top-up branch; before the wallet loads, any positive
                    // amount goes to top-up.
                    showPaymentDialog(
                        "Are you sure, you want to pay amount from your wallet?",
                        "payment"
                    )
                } else {

                    showPaymentDialog(
                        "Your wallet balance is low. Are you sure you want to add money in your wallet?",
                        "wallet"
                    )
                }
        }
    }

    /**
     * Adds a fade transition to the normal back behaviour, matching the other screen changes here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Non-cancelable confirmation built on the shared dialog_error layout; type "wallet" sends OK
     * to the wallet screen, and any other type confirms the booking.
     */
    private fun showPaymentDialog(
        message: String,
        type: String
    ) {

        val dialog = Dialog(this, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)

        val tvYes = dialog.findViewById(R.id.tv_yes) as TextView
        val tvNo = dialog.findViewById(R.id.tv_no) as TextView
        val tvHeader = dialog.findViewById(R.id.tv_title) as TextView
        val tvDialogMessage = dialog.findViewById(R.id.tv_message) as TextView

        tvHeader.text = context.getString(R.string.app_name)
        tvDialogMessage.text = message
        tvYes.text = context.getString(R.string.ok)
        tvNo.visibility = View.VISIBLE


        tvYes.setOnClickListener {
            dialog.dismiss()
            // Only the exact string "wallet" opens the top-up screen; the "payment" type used by
            // the Pay button falls to the else branch.
            if (type.equals("wallet")) {
                val intent = Intent(context, MyWalletActivity::class.java).apply {

                    putExtra("fromPayment", true)
                }
                // The request code 101 is what onActivityResult matches to refresh the balance
                // after a top-up.
                startActivityForResult(intent, 101)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } else {
                callConfirmBookingApi()
            }
        }

        tvNo.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the wallet screen reloads the balance; cancelling or any other
        // result leaves the old wallet_amount and Pay label.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {

            callApiShowAmount()
        }
    }

    /**
     * Submits the booking for payment, sending the current promo_code (empty when none) and a
     * fixed payment_type of "3"; on success it shows the final dialog that leaves this screen.
     */
    private fun callConfirmBookingApi() {

        val jsonObject = JSONObject()
        val qrPrefs = QRPrefs.getInstance(context)

        jsonObject.put("user_id", qrPrefs.getId())
        jsonObject.put("partial_id", id)
        jsonObject.put("coupon_code", promo_code)
        jsonObject.put("payment_type", "3")

        // The JSON is built before this check, but nothing is sent and no progress dialog appears
        // when offline.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }

        val apiService: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        // A new progress dialog per request; both callbacks dismiss it so it cannot stay on
        // screen.
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> " + jsonObject)
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call: Call<String> = apiService.confirmBooking(encodedReq)

        // Retrofit delivers these callbacks on the main thread, which is why they touch views and
        // dialogs directly.
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                progressDialog.dismiss()

                // A null body, such as from a non-success HTTP status, only dismisses the progress
                // dialog and shows nothing else.
                if (response.body() != null) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, result))

                    try {

                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, result))
                        // optBoolean returns false when "error" is absent, so a reply without the
                        // flag is handled as a success.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        if (!error) {
                            paymentSuccessDialog(message)

                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }

                    } catch (e: JSONException) {
                        // Malformed JSON is only printed; the user sees no message.
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })

    }

    /**
     * Loads the wallet balance with action "2" and redraws every price label; it runs on start and
     * after a successful top-up.
     */
    private fun callApiShowAmount() {

        val jsonObject = JSONObject()
        val qrPrefs = QRPrefs.getInstance(context)

        jsonObject.put("user_id", qrPrefs.getId())
        jsonObject.put("action", "2")

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }

        val apiService: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> " + jsonObject)
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call: Call<String> = apiService.getWallet(encodedReq)

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                progressDialog.dismiss()

                if (response.body() != null) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, result))

                    try {

                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, result))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        if (!error) {
                            // A success reply must carry a "data" object with a numeric
                            // "total_amount"; a non-numeric value throws NumberFormatException,
                            // which the JSONException handler does not catch.
                            val data = jsonObject.optJSONObject("data")
                            val walletTotal = data.optString("total_amount")
                            this@PaymentActivity.wallet_amount = walletTotal.toDouble()


                            tvWallet.text = "Wallet Amount $ ${this@PaymentActivity.wallet_amount}"

                            // Keeps a verified discount across refreshes, so topping up after
                            // applying a promo still shows the discounted amount.
                            if (!isPromoApplied)
                                totalPayAmount = total_amount
                            tvPay.text = "Pay $" + totalPayAmount

                            tvRoomPrice.text = "Room Price : $" + total_price
                            tvIncidental.text = "Incidental Price : $" + incidental_amount
                            tvTotalAmt.text = "Total Amount Price : $" + total_amount
                            tvWallet.text = "Wallet Amount $" + wallet_amount
                            // Redraws the promo label from the saved state.
                            setPromoText(isPromoApplied, promo_code)


                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })

    }


    /**
     * Final success message with only an OK button; OK replaces the whole task with MainActivity.
     */
    private fun paymentSuccessDialog(
        message: String
    ) {

        val dialog = Dialog(this, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)

        val tvYes = dialog.findViewById(R.id.tv_yes) as TextView
        val tvNo = dialog.findViewById(R.id.tv_no) as TextView
        val tvHeader = dialog.findViewById(R.id.tv_title) as TextView
        val tvDialogMessage = dialog.findViewById(R.id.tv_message) as TextView

        tvHeader.text = context.getString(R.string.app_name)
        tvDialogMessage.text = message
        tvYes.text = context.getString(R.string.ok)
        tvNo.visibility = View.GONE


        tvYes.setOnClickListener {
            dialog.dismiss()

            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, so Back
                // cannot return to this paid booking.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)


            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        tvNo.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()


    }


    /**
     * Shows the coupon list as a full-width sheet anchored to the bottom of the screen. Each row's
     * apply action passes this dialog to applyPromoCode, so it closes only after the server
     * accepts the code.
     */
    fun promoCodeDialog(arrayList: ArrayList<PromoCodeModel>) {
        val dialog = Dialog(context, R.style.ThemeDialogCustom)
        dialog.setContentView(R.layout.dialog_promocode)
        val window = dialog.window
        // A Dialog has a window once it is created, so the !! is not expected to throw here.
        window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wlp = window.attributes
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp
        val rv = dialog.findViewById(R.id.reyclerView) as RecyclerView
        val ivClose = dialog.findViewById(R.id.ivClose) as ImageView
        val adapter = PromoCodeAdapter(
            context,
            true,
            arrayList,
            object : PromoCodeAdapter.PromoCodeListener {
                override fun onApplyClick(model: PromoCodeModel) {
                    applyPromoCode(dialog, model);
                }
            })
        rv.layoutManager = LinearLayoutManager(context)
        rv.setHasFixedSize(true)
        rv.adapter = adapter

        ivClose.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Fetches the coupons for this hotel, asking for page_no "0" with no later pages fetched, and
     * opens the picker or a "no promo" toast.
     */
    private fun callPromoCodeApi() {

        // A new list on each call, so repeated taps never show duplicate entries.
        var arrPromoList: ArrayList<PromoCodeModel> = ArrayList()

        val jsonObject = JSONObject()
        val qrPrefs = QRPrefs.getInstance(context)
        jsonObject.put("user_id", qrPrefs.getId())
        jsonObject.put("page_no", "0")
        jsonObject.put("hotel_id", "" + hotel_id)

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }

        val apiService: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> " + jsonObject)
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call: Call<String> = apiService.couponList(encodedReq)

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                progressDialog.dismiss()

                if (response.body() != null) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, result))

                    try {

                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, result))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        if (!error) {
                            val jsonArray = jsonObject.optJSONArray("data")

                            // A missing or empty "data" array is treated the same as no coupons
                            // and only shows a toast.
                            if (jsonArray != null && jsonArray.length() > 0) {

                                // Each array element becomes one PromoCodeModel in server order;
                                // missing fields become empty strings through optString.
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.optJSONObject(i)
                                    val id = jsonObject.optString("id")
                                    val title = jsonObject.optString("title")
                                    val description = jsonObject.optString("description")
                                    val coupon_code = jsonObject.optString("coupon_code")
                                    val amount = jsonObject.optString("amount")
                                    val expiration_date = jsonObject.optString("expiration_date")

                                    arrPromoList.add(
                                        PromoCodeModel(
                                            id,
                                            title,
                                            description,
                                            coupon_code,
                                            amount,
                                            expiration_date
                                        )
                                    )
                                }

                                if (arrPromoList.size > 0) {
                                    promoCodeDialog(arrPromoList)
                                } else {
                                    AppUtil.showToast(
                                        context,
                                        "No Promo code available for this booking."
                                    )
                                }

                            } else {
                                AppUtil.showToast(
                                    context,
                                    "No Promo code available for this booking."
                                )
                            }

                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })

    }


    /**
     * Asks the server to verify a coupon against the room price. The payable amount becomes the
     * server's remaining_amount plus the incidental charge, e.g. total_price 100.0 with 20.0
     * incidental and a remaining 85.0 gives 105.0. On an error reply the picker stays open behind
     * the message so another code can be chosen.
     */
    private fun applyPromoCode(dialogOld: Dialog?, model: PromoCodeModel) {

        val jsonObject = JSONObject()
        val qrPrefs = QRPrefs.getInstance(context)

        jsonObject.put("user_id", qrPrefs.getId())
        jsonObject.put("coupon_code", model.coupon_code)
        jsonObject.put("amount", total_price)
        jsonObject.put("hotel_id", hotel_id)

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }

        val apiService: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> " + jsonObject)
        val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call: Call<String> = apiService.verifyCoupon(encodedReq)

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                progressDialog.dismiss()

                if (response.body() != null) {
                    val result = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, result))

                    try {

                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, result))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        if (!error) {
                            // The applied state is saved before the amounts are read, so the label
                            // and the promo_code sent at confirmation match the chosen coupon.
                            isPromoApplied = true
                            promo_code = model.coupon_code
                            coupon_id = model.id
                            setPromoText(isPromoApplied, promo_code)
                            val data = jsonObject.optJSONObject("data")

                            // optDouble returns NaN when "remaining_amount" is absent, and that
                            // value would flow into totalPayAmount and the Pay label.
                            val total_remaining_amount = data.optDouble("remaining_amount")
                            // Only the room price is discounted; the incidental charge is added
                            // back because the request sent total_price, not total_amount.
                            totalPayAmount = total_remaining_amount + incidental_amount
                            val coupon_amount = data.optDouble("coupon_amount")

                            tvPay.text = "Pay $" + totalPayAmount


                            // The null and isShowing check lets this run safely if the picker was
                            // already closed while the request was in flight.
                            if (dialogOld != null && dialogOld.isShowing) {
                                dialogOld.dismiss()
                            }

                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })

    }
}
