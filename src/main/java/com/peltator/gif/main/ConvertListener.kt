package com.peltator.gif.main

import java.io.File

interface ConvertListener {
    /** isPhoto: the list came from the photo picker. */
    fun onConvertSuccess(isPhoto: Boolean, list: ArrayList<String>?)

    fun onConvertFail(e: Exception)
}

data class ImageItem(val path: String, val index: Int, val count: Int)

object CleanUtils {
    fun deleteDir(path: String) = File(path).deleteRecursively()
}
