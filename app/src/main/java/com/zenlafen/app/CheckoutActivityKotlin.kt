/*
 * Runs a card payment screen that charges the amount passed in the launching Intent through Stripe
 * and then reports the charge to the backend. startCheckout posts the amount to the backend with
 * Retrofit and stores the returned payment intent client secret. It also wires the pay button,
 * which confirms that intent with the card widget's details. Stripe returns the outcome through
 * onActivityResult, and a succeeded intent is serialised with Gson and sent to callApiAddAmount,
 * whose success sets RESULT_OK and closes the screen. The fields amount, paymentIntentClientSecret
 * and dialogOuter carry state between these steps.
 */
package com.zenlafen.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.GsonBuilder
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.AppUtil.Companion.getJsonResult
import com.zenlafen.app.util.AppUtil.Companion.showDialogOkButton
import com.zenlafen.app.util.AppUtil.Companion.showToast
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent

import kotlinx.android.synthetic.main.activity_checkout.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback

/**
 * Holds the checkout state; every network call and Stripe callback reads or writes the fields
 * below.
 */
class CheckoutActivityKotlin : AppCompatActivity() {


    val context = this@CheckoutActivityKotlin
    val TAG = "CheckoutActivity"
    private lateinit var stripe: Stripe
    /**
     * Stays empty until a startCheckout response without an error supplies client_secret; the pay
     * button reads whatever value is present when it is clicked.
     */
    private var paymentIntentClientSecret: String = ""
    /**
     * Progress dialog shared by the pay click and the Stripe result callbacks, kept apart from the
     * per-request dialogs that each API call creates.
     */
    var dialogOuter: MyCustomProgressDialog? = null
    /**
     * Kept as the raw string from the Intent and reused unchanged in the button label and both
     * backend requests.
     */
    var amount:String= ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)


        // If the extra is absent, calling toString on the nullable result yields the text "null",
        // which then flows into the label and both requests.
        amount= intent.getStringExtra("amount").toString()
        // The first dollar sign is literal, so an amount of "25" shows as "Pay ($25)".
        payButtonNew.setText("Pay ($${amount})")
        dialogOuter = MyCustomProgressDialog(this)
        // Non-cancelable, so it can only be closed by the dismiss calls in the click handler and
        // the result callbacks.
        dialogOuter?.setCancelable(false)
        // Must run before startCheckout, because the click handler and onActivityResult both use
        // this lateinit client, and reading it earlier throws.
        stripe = Stripe(this, getString(R.string.stripe_publishable_key))
        startCheckout()
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }


    /**
     * Posts to the UI thread because it is called from asynchronous payment callbacks; the Ok
     * button has no listener and only closes the dialog.
     */
    private fun displayAlert(
        activity: Activity,
        title: String,
        message: String,
        restartDemo: Boolean = false
    ) {
        runOnUiThread {
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)


            builder.setPositiveButton("Ok", null)
            builder.create().show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Swaps the default exit animation for a fade; callApiAddAmount also relies on this method
        // to close the screen after a successful top-up.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

    }

    private fun startCheckout() {

        // Builds a body such as
        // {"user_id":…,"currency":"usd","amount":"25","items":[{"amount":"25"}]}, where the amount
        // is repeated inside a one-item list.
        val reqObj = JSONObject()

        val itemList = JSONArray()
        val item = JSONObject()
        val qrPrefs = QRPrefs.getInstance(this)

        reqObj.put("user_id", qrPrefs.id)
        reqObj.put("currency", "usd")
        reqObj.put("amount", amount)

        item.put("amount", amount)
        itemList.put(item)
        reqObj.put("items", itemList)

        Log.e(TAG, "onRequest: encodedReq =  ---> 333333333333331")
        if (!AppUtil.isNetworkConnected(this)) {
            AppUtil.showToast(
                context, context.getString(R.string.internet_connection_not_available)
            )
            // Without a connection the pay button is left without a click handler
            return
        } else {
            Log.e(TAG, "onRequest: encodedReq =  ---> 4444444444444444")
            val apiService = ApiClient.getClient(this).create(ApiInterface::class.java)
            val dialog = MyCustomProgressDialog(context)
            dialog.setCancelable(false)
            if (!dialog.isShowing) {
                dialog.show()
            }


            Log.e(TAG, ":request_json =  ---> $reqObj")
            // The JSON text goes through AppUtil.ParseData2Send before it is handed to the
            // stripePay endpoint.
            val encodedReq = AppUtil.ParseData2Send(reqObj.toString())
            Log.e(TAG, "onRequest: encodedReq =  ---> ${encodedReq}")
            val call: Call<String> = apiService.stripePay(encodedReq)

            // enqueue returns at once, so the click handler below is installed before this
            // response arrives.
            call.enqueue(object : Callback<String> {

                override fun onResponse(
                    call: Call<String>,
                    response: retrofit2.Response<String>
                ) {
                    dialog.dismiss()
                    // A null body, such as on a non-success HTTP status, only dismisses the
                    // dialog, and the secret stays empty.
                    if (response.body() != null) {
                        val respon = response.body()
                        Log.e(TAG, "onResponse:  ---> $response")
                        Log.e(TAG, "onResponse:  ---> ${getJsonResult(context, respon)}")


                        var jsonObject: JSONObject?
                        try {
                            // Any malformed result from getJsonResult ends in the JSONException
                            // catch, which only prints the stack trace.
                            jsonObject = JSONObject(getJsonResult(context, respon))

                            // optBoolean returns false when "error" is missing, so such a response
                            // is handled as a success.
                            val error = jsonObject.optBoolean("error")
                            val message = jsonObject.optString("message")
                            if (!error) {
                                val data = jsonObject.optJSONObject("data")
                                // getString throws JSONException when client_secret is absent, and
                                // that exception is caught below.
                                paymentIntentClientSecret = data.getString("client_secret")
                                Log.e(TAG, "onResponse:  ---> paymentIntentClientSecret received")

                            } else {
                                showDialogOkButton(context, message)
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }


                    }

                }

                // A transport failure is only logged, leaving the secret empty.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    dialog.dismiss()
                    Log.e(TAG, "getFailure: ${t.message}")

                }
            })
        }


        payButtonNew.setOnClickListener(View.OnClickListener {
            dialogOuter?.show()
            // Null when the card widget does not hold complete, valid card details, which routes
            // to the toast branch.
            val params: PaymentMethodCreateParams? = cardInputWidget.paymentMethodCreateParams
            if (params != null) {
                Log.e(TAG, "onActivityResult: 1111111111")
                var confirmParams =
                    ConfirmPaymentIntentParams
                        .createWithPaymentMethodCreateParams(
                            params,
                            paymentIntentClientSecret
                        )
                // Starts Stripe's confirmation flow in this activity; the outcome comes back
                // through onActivityResult, not through a return value.
                stripe.confirmPayment(this, confirmParams)

            } else {
                Log.e(TAG, "onActivityResult: 2222222222")
                    dialogOuter?.run {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                showToast(context, "Please enter card details.")
            }
        })
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "onActivityResult: 1111111111")
        // Stripe decodes the returned data and reports the confirmed intent or an error through
        // this callback.
        stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                Log.e(TAG, "onActivityResult: 222222222")
                // Dismissed first so that every status, including those handled by neither branch
                // below, clears the progress dialog.
                dialogOuter?.run {
                    if (isShowing) {
                        dismiss()
                    }
                }
                val paymentIntent = result.intent
                val status = paymentIntent.status
                if (status == StripeIntent.Status.Succeeded) {
                    val gson = GsonBuilder().setPrettyPrinting().create()
                    Log.e(TAG, "onSuccess: "+gson.toJson(paymentIntent))
                    // The Gson output is re-parsed into a JSONObject so it can be nested as
                    // payment_response in the wallet request.
                    val str = JSONObject(gson.toJson(paymentIntent))
                    showToast(this@CheckoutActivityKotlin,getString(R.string.payment_success))
                    dialogOuter?.run {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    callApiAddAmount(str)
                } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    dialogOuter?.run {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    Log.e(TAG, "Payment failed: " + paymentIntent.lastPaymentError?.message.orEmpty())
                    displayAlert(
                        this@CheckoutActivityKotlin,
                        "Payment failed",
                        paymentIntent.lastPaymentError?.message.orEmpty()
                    )

                }
            }

            override fun onError(e: Exception) {
                Log.e(TAG, "onActivityResult: 3333333333")
                dialogOuter?.run {
                    if (isShowing) {
                        dismiss()
                    }
                }
                // The alert shows the exception's class name and message together as toString
                // formats them.
                displayAlert(this@CheckoutActivityKotlin, "Payment failed", e.toString())
            }
        })
    }


    /**
     * Called only after a Succeeded intent, to report the same amount together with Stripe's full
     * intent JSON to the wallet endpoint, using action "1".
     */
    private fun callApiAddAmount(payment: JSONObject) {

        val reqObj = JSONObject()
        val qrPrefs = QRPrefs.getInstance(this)

        reqObj.put("user_id", qrPrefs.id)
        reqObj.put("action", "1")
        reqObj.put("amount", amount)
        reqObj.put("payment_response", payment)

        // Offline, only a toast appears, and the already succeeded charge is not sent to the
        // backend.
        if (!AppUtil.isNetworkConnected(this)) {
            AppUtil.showToast(
                context, context.getString(R.string.internet_connection_not_available)
            )
        } else {
            val apiService = ApiClient.getClient(this).create(ApiInterface::class.java)
            val dialog = MyCustomProgressDialog(context)
            dialog.setCancelable(false)
            if (!dialog.isShowing) {
                dialog.show()
            }


            Log.e(TAG, ":request_json =  ---> $reqObj")
            val encodedReq = AppUtil.ParseData2Send(reqObj.toString())
            Log.e(TAG, "onRequest: encodedReq =  ---> ${encodedReq}")
            // The request is encoded the same way as in startCheckout before it is sent to
            // getWallet.
            val call: Call<String> = apiService.getWallet(encodedReq)

            call.enqueue(object : Callback<String> {

                override fun onResponse(
                    call: Call<String>,
                    response: retrofit2.Response<String>
                ) {
                    dialog.dismiss()
                    if (response.body() != null) {
                        val respon = response.body()
                        Log.e(TAG, "onResponse:  ---> $response")
                        Log.e(TAG, "onResponse:  ---> ${getJsonResult(context, respon)}")


                        var jsonObject: JSONObject?
                        try {
                            jsonObject = JSONObject(getJsonResult(context, respon))

                            val error = jsonObject.optBoolean("error")
                            val message = jsonObject.optString("message")
                            if (!error) {
                                showToast(this@CheckoutActivityKotlin,message)
                                val intent = intent
                                // Returns the activity's own launching Intent as the result data,
                                // alongside RESULT_OK.
                                setResult(Activity.RESULT_OK, intent)
                                // Closes the screen through the overridden back handler, which
                                // applies the fade.
                                onBackPressed()
                            } else {
                                showDialogOkButton(context, message)
                            }

                        } catch (e: JSONException) {
                            // A malformed response is only printed, so the screen stays open with
                            // no result set.
                            e.printStackTrace()
                        }


                    }

                }

                // Failure is only logged; the screen stays open and no result is set.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    dialog.dismiss()
                    Log.e(TAG, "getFailure: ${t.message}")

                }
            })
        }

    }

}
