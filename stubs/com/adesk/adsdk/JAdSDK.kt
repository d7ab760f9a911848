// Stand-in for the ad SDK (com.adesk.adsdk), an ad service, not rebuilt: keeps its settings, shows no ads.
package com.adesk.adsdk

import android.content.Context
import android.widget.ImageView

interface JImageLoader {
    fun displayImage(context: Context, url: String, imageView: ImageView)
}

class JAdConf(val debugMode: Boolean, val downloadPolicy: Int) {
    class Builder {
        private var debugMode = false
        private var downloadPolicy = 0
        fun setDebugMode(debugMode: Boolean) = apply { this.debugMode = debugMode }
        fun setDownloadPolicy(downloadPolicy: Int) = apply { this.downloadPolicy = downloadPolicy }
        fun build() = JAdConf(debugMode, downloadPolicy).also { JAdSDK.conf = it }
    }

    companion object {
        fun getBuilder() = Builder()
    }
}

object JAdSDK {
    var conf: JAdConf? = null
    var imageLoader: JImageLoader? = null

    fun get() = this

    fun initialize(context: Context, imageLoader: JImageLoader) {
        this.imageLoader = imageLoader
    }
}
