/*
 * Shows the GIF whose path arrives as key_share_path and, on the share button, offers it to other
 * apps through a chooser as an image/gif stream.
 */
package com.peltator.gif.share

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import com.peltator.gif.GlideApp
import com.peltator.gif.R

import java.io.File

class ShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        // Throws if the extra is absent.
        val path = intent.getStringExtra("key_share_path")!!
        GlideApp.with(this).load(path).into(findViewById<ImageView>(R.id.iv_share))
        findViewById<View>(R.id.btn_share).setOnClickListener {
            // FileProvider turns the file into a content URI under the given authority and throws
            // if the file lies outside its configured paths; the flag lets the receiving app read
            // it.
            val send = Intent(Intent.ACTION_SEND).setType("image/gif").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.peltator.gif.files", File(path)))
            startActivity(Intent.createChooser(send, getString(R.string.share)))
        }
    }
}
