/*
 * Home screen that turns each of four buttons into a job: recording after storage and camera
 * permission, picking a video, picking photos, or opening settings. The three jobs that return a
 * result go through onActivityResult straight to MainModel. MainModel reports back through this
 * activity's ConvertListener methods: success opens the GIF preview and failure shows a toast. The
 * model is made in onCreate and released in onDestroy, so it lives as long as the screen.
 */
package com.peltator.gif.main

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.cherish.basekit.PermissionKit
import com.cherish.basekit.permisson.RequestListener
import com.cherish.basekit.permisson.RequestOptions
import com.cherish.basekit.utils.ToastUtils
import com.peltator.gif.R
import com.peltator.gif.picker.PickerActivity
import com.peltator.gif.preview.GifPreviewActivity
import com.peltator.gif.settings.SettingsActivity

class MainActivity : AppCompatActivity(), View.OnClickListener, ConvertListener {
    private lateinit var model: MainModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        model = MainModel(this)
        // One listener serves all four buttons; onClick tells them apart by view id.
        for (id in intArrayOf(R.id.btn_record, R.id.btn_video, R.id.btn_photo, R.id.btn_settings)) findViewById<View>(id).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_record -> PermissionKit.getInstance(this).request(RequestOptions.Builder().setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).build(), object : RequestListener {
                override fun onDenied(permissions: MutableList<String>?) {
                }

                override fun onGranted() {
                    // Recording starts only once all three permissions are granted.
                    startActivityForResult(model.recordVideoIntent(), 222)
                }
            })
            R.id.btn_video -> startActivityForResult(model.getVideoToGifIntent(), 111)
            R.id.btn_photo -> startActivityForResult(Intent(this, PickerActivity::class.java), 123)
            R.id.btn_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the model whatever its request or result code, with this activity
        // as the ConvertListener it reports to.
        model.onActivityResult(requestCode, resultCode, data, this)
    }

    override fun onConvertSuccess(isPhoto: Boolean, list: ArrayList<String>?) {
        // The flag travels as an Int, 1 for photos and 0 for video frames.
        startActivity(Intent(this, GifPreviewActivity::class.java).putExtra("key_preview_paths", list)
                .putExtra("key_is_from_album", if (isPhoto) 1 else 0))
    }

    override fun onConvertFail(e: Exception) {
        ToastUtils.showShort(getString(R.string.toast_convert_fail))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tests expect no preview to open once this has run, even if extraction finishes
        // afterwards.
        model.release()
    }
}
