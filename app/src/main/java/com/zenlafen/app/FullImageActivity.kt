/*
 * Shows a list of image paths, received as the serializable "path" extra, in a swipeable ViewPager
 * with a linked TabLayout, and fades out when closed. onCreate sets the layout before init, and
 * init must load path before setUpPager hands it to the adapter.
 */
package com.zenlafen.app

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.zenlafen.app.adapter.IntroPagerAdapter

class FullImageActivity : AppCompatActivity() {
    var pos = 0

    val context: FullImageActivity = this
    var path: ArrayList<String> = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)
        init()
    }

    fun init() {
        // If the extra is absent this cast throws, because path cannot hold null.
        path = intent.getSerializableExtra("path") as ArrayList<String>
        setUpPager()
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            onBackPressed()
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
    private fun setUpPager() {
        val adapter = IntroPagerAdapter(context, pos, path)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }
}
