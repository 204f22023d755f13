/*
 * Shows the SOS number stored in QRPrefs and offers ways to reach support: dialing that number
 * from either the icon or the number text, and opening ChatActivity with sender id "1" from the
 * card. initialize reads the number once, before setting listeners, so both dial actions use the
 * value loaded at creation. Leaving through the back icon or the system back fades the screen out.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.zenlafen.app.util.QRPrefs

class HelpAndSupportActivity : AppCompatActivity() {
    var context: Context = this
    var TAG = "HelpAndSupportActivity"
    var sos_no = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_and_support)
        initialize()

    }

    private fun initialize() {
        sos_no = QRPrefs.getInstance(context).sos
        findViewById<TextView>(R.id.tvNumber).text=sos_no
        clickListeners()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.ivChat1).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call,
            // so no call permission is needed.
            intent.data = Uri.parse("tel:$sos_no")
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tvNumber).setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$sos_no")
            startActivity(intent)
        }
        findViewById<CardView>(R.id.card3).setOnClickListener {
            val intent=Intent(context, ChatActivity::class.java)
            intent.putExtra("sender_id","1")
            startActivity(intent)
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
