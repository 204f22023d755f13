/*
 * Shows a holiday package's total price next to the user's wallet balance, then either pays from
 * the wallet or sends the user to top it up. On creation it reads the booking details from the
 * launching intent, asks the server for the wallet balance, and wires the buttons. When Pay is
 * tapped, the two amounts kept in fields decide which confirmation dialog appears. Confirming a
 * top-up opens the wallet screen for a result, and a successful return fetches the balance again.
 * Confirming a payment submits the booking, and its success dialog resets the task to the main
 * screen. Both network calls build a JSON body, pass its string through AppUtil.ParseData2Send,
 * and read the reply through AppUtil.getJsonResult.
 */
package com.zenlafen.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import kotlinx.android.synthetic.main.activity_package_payment.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PackagePaymentActivity : AppCompatActivity() {

    private val context = this@PackagePaymentActivity
    val TAG = "PaymentActivity"

    /**
     * master_id, holiday_package_id and hotel_check_in are filled once from the intent and go
     * unchanged into the booking request.
     */
    var master_id = ""
    var holiday_package_id = ""
    /**
     * total_amount is set once, from the intent. wallet_amount stays 0.0 until a successful
     * balance reply replaces it, so the Pay check compares against zero before that reply arrives.
     */
    var total_amount = 0.00
    var wallet_amount = 0.00
    var hotel_check_in = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_payment)
        initalize()
    }

    private fun initalize() {
        // A missing extra becomes the literal text "null" through Kotlin's nullable toString, and
        // that text is what gets sent in the booking request.
        holiday_package_id = intent.getStringExtra("holiday_package_id").toString()
        hotel_check_in = intent.getStringExtra("hotel_check_in").toString()
        master_id = intent.getStringExtra("master_id").toString()
        total_amount = intent.getStringExtra("total_amount")!!.toDouble()

        // The balance fetch is asynchronous, so the listeners are in place before it returns.
        callApiShowAmount()
        setClickListener()
    }

    private fun setClickListener() {
        ivBack.setOnClickListener { onBackPressed() }
        tvPay.setOnClickListener {
            // Equal amounts count as payable. For example, a total of 120.0 with a wallet of 150.0
            // or 120.0 pays; with a wallet of 100.0 it offers a top-up.
            if (total_amount <= wallet_amount) {
                showPaymentDialog("Are you sure, you want to pay amount from your wallet?", "payment")
            } else {
                showPaymentDialog("Your wallet balance is low. Are you sure you want to add money in your wallet?", "wallet")
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }


    /**
     * Any type other than "wallet" confirms the booking. The dialog cannot be cancelled, so only
     * Yes or No closes it.
     */
    private fun showPaymentDialog(msg: String, type: String) {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)
        val tv_yes = dialog.findViewById<View>(R.id.tv_yes) as TextView
        val tv_no = dialog.findViewById<View>(R.id.tv_no) as TextView
        val tv_title = dialog.findViewById<View>(R.id.tv_title) as TextView
        val tv_message = dialog.findViewById<TextView>(R.id.tv_message)
        tv_title.text = context.getString(R.string.app_name)
        tv_message.text = msg
        tv_yes.text = context.getString(R.string.ok)
        tv_no.visibility = View.VISIBLE
        tv_yes.setOnClickListener {
            dialog.dismiss()
            context.run {
                if ("wallet" == type) {
                    val intentMyWallet = Intent(context, MyWalletActivity::class.java)
                    intentMyWallet.putExtra("fromPayment", true)
                    // Request code 101 must match the check in onActivityResult, or the balance
                    // will not refresh on return.
                    startActivityForResult(intentMyWallet, 101)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else {
                    callConfirmBookingApi()
                }
            }
        }
        tv_no.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        context.run {
            // Any other request code or result, such as RESULT_CANCELED from the wallet screen,
            // leaves the shown balance and wallet_amount as they were.
            if (requestCode == 101 && resultCode == Activity.RESULT_OK) callApiShowAmount()
        }
    }

    /**
     * The booking request carries the user id from QRPrefs and the fields taken from the intent.
     */
    private fun callConfirmBookingApi() {
        var request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(this@PackagePaymentActivity).id)
        request_json.put("master_id", master_id)
        request_json.put("hotel_check_in", hotel_check_in)
        request_json.put("holiday_package_id", holiday_package_id)
        request_json.put("payment_type", "3")

        // The connectivity check runs before the progress dialog is created, so an offline tap
        // shows only a toast and leaves no dialog open.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }
        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        val dialog = MyCustomProgressDialog(context)
        dialog.setCancelable(false)

        if (!dialog.isShowing) dialog.show()
        Log.e(TAG, ":request_json =  ---> " + request_json)

        val requestJson = request_json.toString()
        val encodedReq = AppUtil.ParseData2Send(requestJson)
        Log.e(TAG, "onRequest: encodedReq =  ---> " + encodedReq)
        val call = apiInterface.packageSubscribe(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                dialog.dismiss()
                // Retrofit returns a null body for unsuccessful HTTP responses, and in that case
                // nothing is shown beyond dismissing the progress dialog.
                if (response.body() != null) {
                    val json = response.body()
                    Log.e(TAG, "onResponse:  ---> " + response)
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(context, json)
                    )
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, json))
                        // optBoolean gives false when "error" is absent, so a reply without that
                        // key is treated as success.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            paymentSuccessDialog(message)
                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (je: JSONException) {
                        je.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                dialog.dismiss()
                // A transport failure is only logged. The user gets no feedback and can tap Pay
                // again.
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * Shown only after a successful booking reply, with the server's message.
     */
    private fun paymentSuccessDialog(msg: String) {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)
        val tv_yes = dialog.findViewById<View>(R.id.tv_yes) as TextView
        val tv_no = dialog.findViewById<View>(R.id.tv_no) as TextView
        val tv_title = dialog.findViewById<View>(R.id.tv_title) as TextView
        val tv_message = dialog.findViewById<TextView>(R.id.tv_message)
        tv_title.text = context.getString(R.string.app_name)
        tv_message.text = msg
        tv_yes.text = context.getString(R.string.ok)
        // No is hidden, so OK is the only way out of the dialog.
        tv_no.visibility = View.GONE
        tv_yes.setOnClickListener {
            dialog.dismiss()
            context.run {
                val intent = Intent(context, MainActivity::class.java)
                // CLEAR_TASK together with NEW_TASK makes MainActivity the new root, which removes
                // this screen and everything beneath it from the back stack.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
        tv_no.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Fetches the wallet balance and refreshes the price labels. It runs at start and after a
     * successful return from the wallet screen.
     */
    private fun callApiShowAmount() {
        var request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)
        request_json.put("action", "2")

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }
        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        val dialog = MyCustomProgressDialog(context)
        dialog.setCancelable(false)

        if (!dialog.isShowing) dialog.show()
        Log.e(TAG, ":request_json =  ---> " + request_json)

        val requestJson = request_json.toString()
        val encodedReq = AppUtil.ParseData2Send(requestJson)
        Log.e(TAG, "onRequest: encodedReq =  ---> " + encodedReq)
        val call = apiInterface.getWallet(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                dialog.dismiss()
                if (response.body() != null) {
                    val json = response.body()
                    Log.e(TAG, "onResponse:  ---> " + response)
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(context, json)
                    )
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, json))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            // A missing "data" object or a "total_amount" that is empty or not
                            // numeric counts as a balance of 0.0, so Pay offers a top-up.
                            wallet_amount = jsonObject.optJSONObject("data")?.optString("total_amount")?.toDoubleOrNull() ?: 0.0
                            // Kotlin formats the Double directly, so a total of 120 shows as "Pay
                            // $120.0", with no rounding to cents.
                            tvPay.text = "Pay $" + total_amount
                            tvRoomPrice.text = "Total Price : $" + total_amount
                            tvWallet.text = "Wallet Amount $" + wallet_amount
                        } else {
                            // On an error reply, wallet_amount keeps its previous value, so the
                            // Pay check uses the last good balance, or 0.0 if none has arrived.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (je: JSONException) {
                        je.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // A failed fetch also leaves wallet_amount unchanged.
                dialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
