// Stand-in for BaseKit (com.cherish.basekit), served nowhere: its context, image loader and PermissionKit.
package com.cherish.basekit

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.support.v4.app.*
import android.support.v4.content.ContextCompat
import android.widget.ImageView

import com.cherish.basekit.permisson.*
import com.cherish.basekit.utils.LogUtils

interface IImageLoader {
    fun load(imageView: ImageView, path: String)
}

object BaseKit {
    lateinit var context: Context
    lateinit var imageLoader: IImageLoader

    fun getBuilder(context: Context) = Builder(context.applicationContext)

    class Builder(private val context: Context) {
        fun debugMode(debug: Boolean) = apply { LogUtils.debug = debug }
        fun setImageLoader(loader: IImageLoader) = apply { imageLoader = loader }
        fun build() {
            BaseKit.context = context
        }
    }
}

class PermissionKit(private val activity: FragmentActivity) {
    fun request(options: RequestOptions, listener: RequestListener) {
        val missing = options.permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PERMISSION_GRANTED }
        if (missing.isEmpty()) return listener.onGranted()
        val fragment = RequestFragment()
        fragment.ask = missing.toTypedArray() to listener
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
    }

    class RequestFragment : Fragment() {
        lateinit var ask: Pair<Array<String>, RequestListener>

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(ask.first, 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, asked: Array<String>, results: IntArray) {
            fragmentManager!!.beginTransaction().remove(this).commitAllowingStateLoss()
            val denied = asked.filterIndexed { i, _ -> results.getOrNull(i) != PERMISSION_GRANTED }
            if (asked.isNotEmpty() && denied.isEmpty()) ask.second.onGranted() else ask.second.onDenied(denied.toMutableList())
        }
    }

    companion object {
        fun getInstance(activity: FragmentActivity) = PermissionKit(activity)
    }
}
