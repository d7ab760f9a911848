// Stand-in for the GIF SDK (com.cherish.gifsdk): encodes off the main thread with com.squareup:gifencoder.
package com.cherish.gifsdk

import android.graphics.*
import android.os.*

import com.squareup.gifencoder.*

import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

interface OnGifMakerListener {
    fun onMakeProgress(index: Int, count: Int)

    fun onMakeGifSucceed(outPath: String?)
}

object GifMaker {
    fun makeGif(paths: List<String>, delayMs: Int, outPath: String, listener: OnGifMakerListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val made = try {
                FileOutputStream(outPath).use { out ->
                    val first = BitmapFactory.decodeFile(paths[0])
                    val encoder = GifEncoder(out, first.width, first.height, 0)
                    val options = ImageOptions().setDelay(delayMs.toLong(), TimeUnit.MILLISECONDS)
                    val rgb = IntArray(first.width * first.height)
                    paths.forEachIndexed { i, path ->
                        Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), first.width, first.height, true)
                            .getPixels(rgb, 0, first.width, 0, 0, first.width, first.height)
                        encoder.addImage(rgb, first.width, options)
                        main.post { listener.onMakeProgress(i, paths.size) }
                    }
                    encoder.finishEncoding()
                }
                outPath
            } catch (e: Exception) {
                null
            }
            main.post { listener.onMakeGifSucceed(made) }
        }.start()
    }
}
