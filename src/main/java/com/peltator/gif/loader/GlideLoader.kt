package com.peltator.gif.loader

import android.content.Context
import android.widget.ImageView

import com.adesk.adsdk.JImageLoader
import com.cherish.basekit.IImageLoader
import com.peltator.gif.GlideApp

/** BaseKit's image loader, through Glide. */
class GlideLoader : IImageLoader {
    override fun load(imageView: ImageView, path: String) {
        GlideApp.with(imageView).load(path).into(imageView)
    }
}

/** The ad SDK's image loader, also through Glide. */
class ImageLoader : JImageLoader {
    override fun displayImage(context: Context, url: String, imageView: ImageView) {
        GlideApp.with(context).load(url).into(imageView)
    }
}
