// Stand-in for BaseKit's utilities (com.cherish.basekit), on the platform's own classes.
package com.cherish.basekit.utils

import android.app.*
import android.content.Context
import android.graphics.*
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import com.cherish.basekit.BaseKit

import java.io.*

object DeviceUtils {
    fun isSDCardEnable() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    fun getSDCardPath(): String = Environment.getExternalStorageDirectory().path
}

object ImageUtils {
    fun rotate(src: Bitmap, degrees: Int, px: Float, py: Float): Bitmap =
        Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { setRotate(degrees.toFloat(), px, py) }, true)

    fun compressByScale(src: Bitmap, newWidth: Int, newHeight: Int): Bitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true)

    fun save(src: Bitmap, path: String, format: Bitmap.CompressFormat, recycle: Boolean): Boolean {
        File(path).parentFile!!.mkdirs()
        return FileOutputStream(path).use { src.compress(format, 100, it) }.also { if (recycle) src.recycle() }
    }
}

object LogUtils {
    var debug = false
    fun d(msg: String) {
        if (debug) Log.d("BaseKit", msg)
    }

    fun e(msg: String) = Log.e("BaseKit", msg)
}

object ToastUtils {
    fun showShort(text: CharSequence) = Toast.makeText(BaseKit.context, text, Toast.LENGTH_SHORT).show()
}

object UriUtils {
    /** A file Uri's path, or a content Uri's media store path; "" when none. */
    fun getRealPathFromUri(context: Context, uri: Uri?): String = if (uri?.scheme == "file") uri.path!! else uri?.let {
        context.contentResolver.query(it, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
    }?.use { if (it.moveToFirst()) it.getString(0) else null } ?: ""
}

object ProgressDialogUtil {
    private var dialog: ProgressDialog? = null

    fun showProgress(activity: Activity, msg: String) {
        dismiss()
        dialog = ProgressDialog.show(activity, null, msg, true, false)
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
