/*
 * PreviewView lists what a preview screen must offer; the three small listeners carry
 * PreviewModel's callbacks: a frame's position and size, the new frame length with its label, and
 * a picked list. OnSeekBarFinishListener gives all three seek bar callbacks empty bodies, so
 * subclasses override only what they need.
 */
package com.peltator.gif.preview

import android.app.Activity
import android.widget.SeekBar

interface PreviewView {
    fun getActivity(): Activity?
    fun getPaths(): ArrayList<String>
    fun getDuration(): Int
    fun isReverse(): Boolean
    fun onScroll(position: Int, width: Int, height: Int)
    fun refreshDuration(duration: Int, text: String)
    fun refreshList(path: ArrayList<String>)
    fun showProgress(msg: String)
    fun dismissProgress()
    fun onGifMake(isSuccess: Boolean, path: String)
}

interface OnScrollListener {
    fun onScroll(position: Int, width: Int, height: Int)
}

interface OnSeekListener {
    fun onSeekProgress(duration: Int, text: String)
}

interface OnSelectListener {
    fun onSelected(list: ArrayList<String>)
}

abstract class OnSeekBarFinishListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekbar: SeekBar?) {}
    override fun onStopTrackingTouch(seekbar: SeekBar?) {}
}
