/*
 * Shows a wallet screen with two panels: an add-money panel with three preset amounts and a
 * free-entry field, and a history panel listing past payments. On creation it reads the
 * "fromPayment" extra, wires the views, attaches the history adapter and fetches the balance. A
 * valid amount starts CheckoutActivityKotlin with request code 111; a successful result either
 * refreshes the balance or, with fromPayment set, leaves the screen. Both network calls send the
 * stored user id through AppUtil.ParseData2Send, then decode the reply with AppUtil.getJsonResult
 * and check its "error" flag before reading "data". The history list is one shared instance that
 * the adapter displays, which walletHistory refills and showAddMoney empties, so
 * setPaymentHistoryAdapter must run before either of them.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.adapter.PaymentHistoryAdapter
import com.zenlafen.app.model.PaymentHistoryModel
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

class MyWalletActivity : AppCompatActivity() {

    /**
     * The activity itself, used as the context for resources, toasts, dialogs, preferences and the
     * API client.
     */
    private val context: MyWalletActivity = this
    val TAG: String = "MyWalletActivity"
    /**
     * Created once in setPaymentHistoryAdapter and handed to the adapter, so the other methods
     * change what the list shows by mutating this same instance; assigning a new list here would
     * leave the adapter holding the old one.
     */
    private var paymentHistoryArrayList: ArrayList<PaymentHistoryModel>? = null
    private var paymentHistoryAdapter: PaymentHistoryAdapter? = null
    /**
     * When true, a successful checkout closes this screen through onBackPressed instead of
     * refreshing the balance.
     */
    var fromPayment: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        initialize()
    }

    /**
     * Initialize object(s)
     */
    private fun initialize() {
        // A missing extra reads as false, so by default the screen stays open after a checkout.
        fromPayment = intent.getBooleanExtra("fromPayment", false)
        setClickListener()
        // This must run before any history call, because walletHistory dereferences the list and
        // adapter with !!.
        setPaymentHistoryAdapter()
        // The balance is requested at once, so it shows without any user action.
        callApiShowAmount()
    }

    /**
     * Set click listener...
     */
    private fun setClickListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvViewTransactions).setOnClickListener {
            showHistory()
        }
        findViewById<TextView>(R.id.tvAddMoney).setOnClickListener {
            showAddMoney()
        }
        // Each preset first resets all three presets through setReset and then highlights itself,
        // so only one looks selected at a time.
        findViewById<TextView>(R.id.tvRechargeAmount1).setOnClickListener {
            setReset()
            findViewById<TextView>(R.id.tvRechargeAmount1).setBackgroundResource(R.drawable.bg_blue_corner_5)
            findViewById<TextView>(R.id.tvRechargeAmount1).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            // The cursor is then moved to the end of the new text, for example index 3 for "200".
            findViewById<EditText>(R.id.etRechargeAmount).setText("200")
            findViewById<EditText>(R.id.etRechargeAmount)
                .setSelection(findViewById<EditText>(R.id.etRechargeAmount).text!!.length)
        }
        findViewById<TextView>(R.id.tvRechargeAmount2).setOnClickListener {
            setReset()
            findViewById<TextView>(R.id.tvRechargeAmount2).setBackgroundResource(R.drawable.bg_blue_corner_5)
            findViewById<TextView>(R.id.tvRechargeAmount2).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            findViewById<EditText>(R.id.etRechargeAmount).setText("500")
            findViewById<EditText>(R.id.etRechargeAmount)
                .setSelection(findViewById<EditText>(R.id.etRechargeAmount).text!!.length)
        }
        findViewById<TextView>(R.id.tvRechargeAmount3).setOnClickListener {
            setReset()
            findViewById<TextView>(R.id.tvRechargeAmount3).setBackgroundResource(R.drawable.bg_blue_corner_5)
            findViewById<TextView>(R.id.tvRechargeAmount3).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            findViewById<EditText>(R.id.etRechargeAmount).setText("700")
            findViewById<EditText>(R.id.etRechargeAmount)
                .setSelection(findViewById<EditText>(R.id.etRechargeAmount).text!!.length)
        }
        findViewById<TextView>(R.id.tvAddMoneyButton).setOnClickListener {
            when {
                // The empty check comes first, so an empty field asks for an amount. The second
                // branch rejects zero, negative and unreadable amounts; long and decimal ones pass.
                findViewById<EditText>(R.id.etRechargeAmount).text.toString().trim().isEmpty() -> AppUtil.showToast(context, getString(R.string.enter_amount))
                (findViewById<EditText>(R.id.etRechargeAmount).text.toString().trim().toDoubleOrNull() ?: 0.0) <= 0 -> AppUtil.showToast(context, getString(R.string.amount_must_be_grater_than_zero))
                else -> {
                    // The trimmed text goes as the string extra "amount", and request code 111 is
                    // the one onActivityResult matches.
                    val intentCheckoutActivityKotlin = Intent(context, CheckoutActivityKotlin::class.java)
                    intentCheckoutActivityKotlin.putExtra("amount", findViewById<EditText>(R.id.etRechargeAmount).text.toString().trim())
                    startActivityForResult(intentCheckoutActivityKotlin, 111)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
        }
        // Clearing the field, by the user or by setText(""), removes the highlight from every
        // preset; typing a custom amount keeps whatever preset is highlighted.
        findViewById<EditText>(R.id.etRechargeAmount).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if ("" == editable.toString()) {
                    setReset()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Only request 111 with RESULT_OK acts here; cancelled or other results leave the screen
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            111 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        if (fromPayment)
                            // This goes through onBackPressed, which finishes with RESULT_OK only
                            // while the add-money panel is visible and otherwise switches to that
                            // panel.
                            onBackPressed()
                        else {
                            callApiShowAmount()
                            // Emptying the field also resets the presets through the text watcher.
                            findViewById<EditText>(R.id.etRechargeAmount).setText("")
                        }
                    }
                }
            }
        }
    }

    /**
     * Show history layout and hide other layout...
     */
    private fun showHistory() {
        // The history panel and the add-money link become visible while their counterparts hide,
        // and the history is then fetched from the server each time.
        findViewById<TextView>(R.id.tvViewTransactions).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clPaymentHistory).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvAddMoney).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clAddMoney).visibility = View.GONE
        walletHistory()
    }

    /**
     * Show add money layout...
     */
    private fun showAddMoney() {
        // Besides swapping the panels back, the history list is emptied and the adapter notified,
        // so returning to history starts blank until the next reply fills it.
        findViewById<EditText>(R.id.etRechargeAmount).setText("")
        findViewById<TextView>(R.id.tvAmountTitle).text = getString(R.string.your_balance)
        findViewById<TextView>(R.id.tvViewTransactions).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.clPaymentHistory).visibility = View.GONE
        findViewById<TextView>(R.id.tvAddMoney).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clAddMoney).visibility = View.VISIBLE
        paymentHistoryArrayList?.clear()
        findViewById<RecyclerView>(R.id.rvPaymentHistory).adapter?.notifyDataSetChanged()
    }

    /**
     * Set all text view reset to default...
     */
    private fun setReset() {
        // Every preset gets the bordered background and black text, the look of the unselected
        // state.
        findViewById<TextView>(R.id.tvRechargeAmount1).setBackgroundResource(R.drawable.draw_bg_radious_border_black_5)
        findViewById<TextView>(R.id.tvRechargeAmount2).setBackgroundResource(R.drawable.draw_bg_radious_border_black_5)
        findViewById<TextView>(R.id.tvRechargeAmount3).setBackgroundResource(R.drawable.draw_bg_radious_border_black_5)

        findViewById<TextView>(R.id.tvRechargeAmount1).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.black
            )
        )
        findViewById<TextView>(R.id.tvRechargeAmount2).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.black
            )
        )
        findViewById<TextView>(R.id.tvRechargeAmount3).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.black
            )
        )
    }

    /**
     * Set payment history adapter...
     */
    private fun setPaymentHistoryAdapter() {
        // This list and the adapter are the ones every later history update works on.
        paymentHistoryArrayList = ArrayList()
        paymentHistoryAdapter = PaymentHistoryAdapter(context, paymentHistoryArrayList!!)
        findViewById<RecyclerView>(R.id.rvPaymentHistory).layoutManager =
            LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvPaymentHistory).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvPaymentHistory).addItemDecoration(
            DividerItemDecoration(
                context,
                LinearLayoutManager.VERTICAL
            )
        )
        findViewById<RecyclerView>(R.id.rvPaymentHistory).adapter = paymentHistoryAdapter
        // The list is made unfocusable and focus is requested for the scroll view.
        findViewById<RecyclerView>(R.id.rvPaymentHistory).isFocusable = false
        findViewById<NestedScrollView>(R.id.nestedScrollView).requestFocus()
    }

    /**
     * Fetch the wallet balance and show it...
     */
    private fun callApiShowAmount() {
        val requestJson = JSONObject()
        // The request carries the stored user id and the action value "2".
        requestJson.put("user_id", QRPrefs.getInstance(context).id)
        requestJson.put("action", "2")

        // Without a network connection only a toast is shown; no dialog opens and no request is
        // sent.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                getString(R.string.internet_connection_not_available)
            )
            return
        }
        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        // The progress dialog cannot be cancelled by the user; both callbacks dismiss it,
        // including when the body is null.
        val dialog = MyCustomProgressDialog(context)
        dialog.setCancelable(false)
        if (!dialog.isShowing)
            dialog.show()
        Log.e(TAG, ":request_json =  ---> $requestJson")
        // The request JSON is passed as a string through AppUtil.ParseData2Send, and that result
        // is what the API call receives.
        val encodedReq = AppUtil.ParseData2Send(requestJson.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call = apiService.getWallet(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                dialog.dismiss()
                if (response.body() != null) {
                    val apiResponse = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, apiResponse))
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, apiResponse))
                        // optBoolean gives false when "error" is absent, so a reply without that
                        // key is handled as a success.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            // The balance is shown with a "$" prefix. For example, total_amount
                            // "150" displays as "$150"; a reply without "data" shows "$" alone.
                            findViewById<TextView>(R.id.tvAmount).text = "$" + jsonObject.optJSONObject("data")?.optString("total_amount").orEmpty()
                        } else {
                            // On an error reply the server's message is shown in a dialog and the
                            // balance text keeps its old value.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        // A reply that is not valid JSON is only printed; the screen shows nothing
                        // new.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // A failed call only dismisses the dialog and logs; the user sees no message.
                dialog.dismiss()
                Log.e(TAG, "getFailure: ${t.message}")
            }
        })
    }

    override fun onBackPressed() {
        // Back closes the screen only from the add-money panel, returning RESULT_OK with the
        // launching intent; from the history panel it switches back to add money instead.
        if (findViewById<ConstraintLayout>(R.id.clAddMoney).visibility == View.VISIBLE) {
            setResult(RESULT_OK,intent)
            super.onBackPressed()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else
            showAddMoney()
    }

    /**
     * Call wallet history...
     */
    private fun walletHistory() {
        val requestJson = JSONObject()
        requestJson.put("user_id", QRPrefs.getInstance(context).id)
        // Only page "0" is requested, and the reply's rows are the whole list shown.
        requestJson.put("page_no", "0")

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                getString(R.string.internet_connection_not_available)
            )
            return
        }
        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val dialog = MyCustomProgressDialog(context)
        dialog.setCancelable(false)
        if (!dialog.isShowing)
            dialog.show()
        Log.e(TAG, ":request_json =  ---> $requestJson")
        val encodedReq = AppUtil.ParseData2Send(requestJson.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        // The "no record" label is hidden before the request and shown again only if a successful
        // reply yields no rows.
        if (findViewById<TextView>(R.id.tvNoRecord) != null)
            findViewById<TextView>(R.id.tvNoRecord).visibility = View.GONE

        val call = apiService.walletHistory(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                dialog.dismiss()
                if (response.body() != null) {
                    val apiResponse = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, apiResponse))
                    try {
                        // The shared list is emptied on every non-null reply before parsing, so
                        // rows from an earlier load never stack up.
                        paymentHistoryArrayList!!.clear()
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, apiResponse))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            val jsonArrayData = jsonObject.optJSONArray("data")
                            // A missing or empty "data" array adds nothing; an array of 3 objects
                            // adds 3 rows in server order, with optString giving "" for any absent
                            // key.
                            if (jsonArrayData != null && jsonArrayData.length() > 0) {
                                (0 until jsonArrayData.length()).forEach { position ->
                                    val dataObject = jsonArrayData.optJSONObject(position)
                                    paymentHistoryArrayList!!.add(
                                        PaymentHistoryModel(dataObject.optString("amount"), dataObject.optString("action"), dataObject.optString("closing_balance"), dataObject.optString("status"), dataObject.optString("date"), dataObject.optString("time"))
                                    )
                                }
                            }
                            // The adapter is notified once after the loop, and an empty list then
                            // brings back the "no record" label.
                            paymentHistoryAdapter!!.notifyDataSetChanged()
                            if (paymentHistoryArrayList!!.size == 0) {
                                if (findViewById<TextView>(R.id.tvNoRecord) != null)
                                    findViewById<TextView>(R.id.tvNoRecord).visibility =
                                        View.VISIBLE
                            }
                        } else {
                            // An error reply shows the server message in a dialog.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // As with the balance call, a failure only dismisses the dialog and logs the message.
            override fun onFailure(call: Call<String>, t: Throwable) {
                dialog.dismiss()
                Log.e(TAG, "getFailure: ${t.message}")
            }
        })
    }
}
