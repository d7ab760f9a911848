/*
 * Turns screen actions into calls on a PreviewModel that is created from the view's activity when
 * the view attaches and released when it detaches. While no model exists, every model call is
 * skipped by the null-safe calls. Playback, seeking and GIF creation all read paths, duration and
 * reverse order from the view at call time.
 */
package com.peltator.gif.preview

import android.app.Activity
import android.content.Intent

import com.cherish.basekit.mvp.presenter.MvpPresenter
import com.cherish.gifsdk.OnGifMakerListener
import com.peltator.gif.R

class PreviewPresenter : MvpPresenter<PreviewView>() {
    private var activity: Activity? = null
    private var previewModel: PreviewModel? = null

    override fun onAttachMvpView(view: PreviewView?) {
        super.onAttachMvpView(view)
        activity = view?.getActivity()
        // A model is built only when the view supplies an activity; otherwise previewModel stays
        // null and preview, seek and GIF calls do nothing.
        activity?.let {
            previewModel = PreviewModel(it)
        }
    }

    override fun onDetachMvpView() {
        super.onDetachMvpView()
        previewModel?.release()
        activity = null
        previewModel = null
    }

    fun startToPreview() {
        mvpView?.let { view ->
            previewModel?.startPreview(view.getPaths())
        }
    }

    fun makeGif() {
        // Any running preview is stopped before composing, so only one model task runs at a time.
        previewModel?.dispose()
        activity?.let { mvpView?.showProgress(it.resources.getString(R.string.toast_gif_create)) }
        // reversed() builds a new list, so the view's own frame order is left as it is.
        val list = if (mvpView.isReverse()) {
            mvpView.getPaths().reversed()
        } else {
            mvpView.getPaths()
        }
        mvpView?.let { view ->
            previewModel?.composeGif(list, view.getDuration(), object : OnGifMakerListener {
                override fun onMakeProgress(index: Int, count: Int) {
                }

                override fun onMakeGifSucceed(outPath: String?) {
                    view.dismissProgress()
                    // A null output path reaches the view as failure with an empty string, which
                    // onGifMake ignores.
                    view.onGifMake(outPath != null, outPath ?: "")
                }
            })
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        previewModel?.onActivityResult(requestCode, resultCode, data, object : OnSelectListener {
            override fun onSelected(list: ArrayList<String>) {
                mvpView?.refreshList(list)
            }
        })
    }

    fun showGifPreview(isShow: Boolean) {
        if (activity != null && previewModel != null && isShow) {
            previewModel?.let { model ->
                mvpView?.refreshDuration(model.getDuration(), model.getTextStr())
                model.showGifPreview(mvpView.getDuration(), mvpView.isReverse(), mvpView.getPaths(), object : OnScrollListener {
                    override fun onScroll(position: Int, width: Int, height: Int) {
                        mvpView?.onScroll(position, width, height)
                    }
                })
            }
        } else {
            //不能预览的时候
            previewModel?.dispose()
            // Pausing, a missing activity or a missing model all lead here, which stops playback
            // and closes any progress dialog.
            mvpView.dismissProgress()
        }
    }

    fun onSeek(progress: Int) {
        // The model turns a seek position into a new delay and label, and these are pushed to the
        // view so later playback and GIF creation use them.
        previewModel?.onSeek(progress, object : OnSeekListener {
            override fun onSeekProgress(duration: Int, text: String) {
                mvpView?.refreshDuration(duration, text)
            }
        })
    }

}
