// Stand-in for BaseKit's Router (com.cherish.basekit): builds an intent and starts it.
package com.cherish.basekit.router

import android.app.Activity
import android.content.Intent

class Router private constructor(private val from: Activity) {
    private val intent = Intent()
    fun to(to: Class<out Activity>) = apply { intent.setClass(from, to) }
    fun putString(key: String, value: String) = apply { intent.putExtra(key, value) }
    fun launch() = from.startActivity(intent)

    companion object {
        fun newIntent(from: Activity) = Router(from)
    }
}
