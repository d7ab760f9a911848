// Stand-in for Umeng's analytics (com.umeng.analytics), not rebuilt: logs what it is given.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    fun onEvent(context: Context, eventId: String) = Log.i("MobclickAgent", "event $eventId")
    fun onResume(context: Context) = Log.i("MobclickAgent", "resume $context")
    fun onPause(context: Context) = Log.i("MobclickAgent", "pause $context")
}
