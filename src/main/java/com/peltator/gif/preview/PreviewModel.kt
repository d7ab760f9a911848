/*
 * Drives the preview screen's frame playback, frame length, frame reselection and GIF output for
 * one activity. Playback is a self-reposting Runnable on the main looper; showGifPreview removes
 * the previous one first, and dispose or release stops it. onSeek changes the duration field, but
 * a running playback keeps the delay it was started with, since its parameter shadows the field,
 * until showGifPreview is called again.
 */
package com.peltator.gif.preview

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Handler

import com.cherish.gifsdk.GifMaker
import com.cherish.gifsdk.OnGifMakerListener
import com.peltator.gif.R
import com.peltator.gif.picker.PickerActivity

import java.io.File

class PreviewModel(private val activity: Activity) {
    private val handler = Handler(activity.mainLooper)
    private var player: Runnable? = null
    private var duration = 500

    fun getDuration() = duration

    fun getTextStr(): String = activity.getString(R.string.duration_format, duration / 1000f)

    /** A frame every duration ms on the main thread, backwards when isReverse. */
    fun showGifPreview(duration: Int, isReverse: Boolean, paths: List<String>, listener: OnScrollListener) {
        dispose()
        val frames = ArrayList(paths)
        var step = 0
        player = object : Runnable {
            override fun run() {
                // Forward runs 0, 1, 2, 0 and on; with 3 frames and isReverse, steps 0, 1, 2 give
                // 2, 1, 0, then repeat.
                val position = if (isReverse) frames.size - 1 - step % frames.size else step % frames.size
                val options = BitmapFactory.Options()
                // Decodes only the header, for width and height, without pixels.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(frames[position], options)
                listener.onScroll(position, options.outWidth, options.outHeight)
                step++
                handler.postDelayed(this, duration.toLong())
            }
        }
        // An empty list never starts, which also keeps the modulo from dividing by zero.
        if (frames.isNotEmpty()) handler.post(player)
    }

    fun dispose() = handler.removeCallbacks(player)

    /** 10 ms a frame for each step of the seek bar, 10 ms at the least. */
    fun onSeek(progress: Int, listener: OnSeekListener) {
        // Progress 20 gives 200 ms, which getTextStr formats from 0.2.
        duration = Math.max(progress, 1) * 10
        listener.onSeekProgress(duration, getTextStr())
    }

    fun startPreview(paths: ArrayList<String>) {
        activity.startActivityForResult(Intent(activity, PickerActivity::class.java).putExtra("key_picker_paths", paths), 123)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, listener: OnSelectListener) {
        // Other request codes, cancelled results and a missing list are ignored.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) data?.getStringArrayListExtra("select_result")?.let { listener.onSelected(it) }
    }

    fun composeGif(paths: List<String>, duration: Int, listener: OnGifMakerListener) {
        val dir = File(Environment.getExternalStorageDirectory(), "peltator/gifmaster")
        dir.mkdirs()
        // The file is named from the current time in milliseconds, under peltator/gifmaster on
        // external storage.
        GifMaker.makeGif(paths, duration, File(dir, "GIF_" + System.currentTimeMillis() + ".gif").path, listener)
    }

    fun release() = dispose()
}
