// Stand-in for BaseKit's ImmersionBar (com.cherish.basekit): status bar colour, windows fitted.
package com.cherish.basekit.statusbar

import android.app.Activity
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.support.v4.content.ContextCompat
import android.view.ViewGroup

class ImmersionBar(private val activity: Activity) {
    private var colorRes = 0
    private var fits = false

    fun statusBarColor(colorRes: Int) = apply { this.colorRes = colorRes }
    fun fitsSystemWindows(fits: Boolean) = apply { this.fits = fits }

    /** The font stays light; alpha is not used. */
    fun statusBarDarkFont(darkFont: Boolean, alpha: Float) = this

    fun init() {
        if (SDK_INT < LOLLIPOP) return
        activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.fitsSystemWindows = fits
    }

    fun destroy() {}

    companion object {
        fun with(activity: Activity) = ImmersionBar(activity)
    }
}
