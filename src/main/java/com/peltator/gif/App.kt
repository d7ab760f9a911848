/*
 * Application subclass that runs once at process start. It configures the shared base toolkit with
 * a Glide image loader, then builds the ad configuration before initializing the ad SDK, both in
 * non-debug mode.
 */
package com.peltator.gif

import android.app.Application

import com.adesk.adsdk.JAdConf
import com.adesk.adsdk.JAdSDK
import com.adesk.adsdk.config.JDownloadPolicy
import com.cherish.basekit.BaseKit
import com.peltator.gif.loader.GlideLoader
import com.peltator.gif.loader.ImageLoader

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        BaseKit.getBuilder(this)
            .debugMode(false)
            .setImageLoader(GlideLoader())
            .build()
        JAdConf.getBuilder()
            .setDebugMode(false)
            .setDownloadPolicy(JDownloadPolicy.POLICY_DEFAULT)
            .build()
        JAdSDK.get().initialize(this, ImageLoader())
    }
}
