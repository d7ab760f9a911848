/*
 * RxJava callbacks for one conversion: PreviewOnNext appends each ImageItem to a list, and
 * PreviewOnComplete, which must share that list, reports the paths in arrival order as a non-photo
 * success. PreviewOnError wraps any non-Exception Throwable for onConvertFail.
 */
package com.peltator.gif.main

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class PreviewOnNext(private val list: ArrayList<ImageItem>, convertListener: ConvertListener?, videoPath: String) : Consumer<ImageItem> {
    override fun accept(item: ImageItem) {
        list.add(item)
    }
}

class PreviewOnComplete(private val convertListener: ConvertListener?, private val list: ArrayList<ImageItem>) : Action {
    override fun run() {
        convertListener?.onConvertSuccess(false, ArrayList(list.map { it.path }))
    }
}

class PreviewOnError(private val convertListener: ConvertListener?) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        convertListener?.onConvertFail(e as? Exception ?: Exception(e))
    }
}
