// Stand-in for BaseKit's retriever (com.cherish.basekit), over the platform's MediaMetadataRetriever.
package com.cherish.basekit.mmrc

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O_MR1

import java.io.*

class MediaMetadataRetrieverCompat {
    private val retriever = MediaMetadataRetriever()

    fun setMediaDataSource(path: String) = if (File(path).isFile) retriever.setDataSource(path) else throw FileNotFoundException(path)

    fun extractMetadata(key: Int): String? = retriever.extractMetadata(key)

    /** A frame that cannot be had throws, so that the extraction fails. */
    fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap =
        if (SDK_INT >= O_MR1) retriever.getScaledFrameAtTime(timeUs, option, width, height)!!
        else Bitmap.createScaledBitmap(retriever.getFrameAtTime(timeUs, option)!!, width, height, true)

    companion object {
        const val METADATA_KEY_DURATION = MediaMetadataRetriever.METADATA_KEY_DURATION
        const val METADATA_KEY_VIDEO_WIDTH = MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
        const val METADATA_KEY_VIDEO_HEIGHT = MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
        const val METADATA_KEY_VIDEO_ROTATION = MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
    }
}
