/*
 * Runs a screen that previews a sequence of image frames as an animation and turns them into a
 * GIF. The activity holds the frame paths, the delay between frames and the reverse flag, and
 * hands user actions to PreviewPresenter, which reads that state back through the PreviewView
 * getters. The presenter reports back through onScroll for each displayed frame, refreshDuration
 * for the timing text, refreshList for a new frame list, and onGifMake once a GIF is built.
 * Preview playback starts in onResume and stops in onPause, so it only runs while the screen is in
 * the foreground.
 */
package com.peltator.gif.preview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.cherish.basekit.PermissionKit
import com.cherish.basekit.mvp.factory.CreatePresenter
import com.cherish.basekit.mvp.view.MvpAppCompatActivity
import com.cherish.basekit.permisson.RequestListener
import com.cherish.basekit.permisson.RequestOptions
import com.cherish.basekit.router.Router
import com.cherish.basekit.statusbar.ImmersionBar
import com.cherish.basekit.utils.ProgressDialogUtil
import com.umeng.analytics.MobclickAgent
import com.peltator.gif.GlideApp
import com.peltator.gif.R
import com.peltator.gif.share.ShareActivity

@CreatePresenter(value = PreviewPresenter::class)
class GifPreviewActivity : MvpAppCompatActivity<PreviewView, PreviewPresenter>(), PreviewView, View.OnClickListener {
    private lateinit var mAdapter: ThumbnailAdapter
    private lateinit var mIndicatorAdapter: IndicatorAdapter
    /**
     * The one list instance shared with both adapters and handed to the presenter by getPaths, so
     * refreshList updates it in place instead of replacing it.
     */
    private var paths = ArrayList<String>()
    /**
     * Delay per frame, starting at 500 until the presenter pushes a value through refreshDuration;
     * makeGif and the preview both read it back through getDuration.
     */
    private var duration = 500
    /**
     * Mirrors the selected state of btn_reverse. The presenter reads it to decide frame order for
     * both preview and GIF creation.
     */
    private var isReverse = false
    private var isFromAlbum = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gif_preview)
        //沉浸式状态栏
        ImmersionBar.with(this).statusBarColor(R.color.colorPrimaryDark)
                .fitsSystemWindows(true)
                .statusBarDarkFont(false, 0.2f)
                .init()
        paths = intent.getStringArrayListExtra("key_preview_paths")
        // The flag is set only when the extra equals exactly 1; a missing extra falls back to 0
        // and counts as false.
        isFromAlbum = intent.getIntExtra("key_is_from_album", 0) == 1
        setListener()
        initIndicator()
        initThumbnail()
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        // The title shows the frame count; for 12 paths the count 12 is formatted into the
        // title_format string.
        tvTitle.text = String.format(resources.getString(R.string.title_format), paths.size)
        //统计GIF预览
        MobclickAgent.onEvent(this, "view_gif_edit")
    }

    fun initThumbnail() {
        mAdapter = ThumbnailAdapter(paths)
        val rvPreview = findViewById<RecyclerView>(R.id.rv_preview)
        rvPreview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvPreview.adapter = mAdapter
        // The thumbnail strip and the indicator strip share the paths list and the spacing, so a
        // position means the same frame in both.
        rvPreview.addItemDecoration(SpaceItemDecoration(10))
    }

    fun initIndicator() {
        mIndicatorAdapter = IndicatorAdapter(paths)
        val rvPreview = findViewById<RecyclerView>(R.id.rv_preview_indicator)
        rvPreview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvPreview.adapter = mIndicatorAdapter
        rvPreview.addItemDecoration(SpaceItemDecoration(10))
    }

    /**
     * The current drawable is used as the placeholder so the preview does not go blank while
     * the next frame loads.
     */
    override fun onScroll(position: Int, width: Int, height: Int) {
        GlideApp.with(this)
                .load(paths[position])
                .placeholder(findViewById<ImageView>(R.id.iv_gif).drawable)
                .into(findViewById<ImageView>(R.id.iv_gif))
        // The presenter calls this for each frame it shows, so the large image, the indicator
        // highlight and both strips stay on the same position.
        mIndicatorAdapter.selectItem(position)
        findViewById<RecyclerView>(R.id.rv_preview).scrollToPosition(position)
        findViewById<RecyclerView>(R.id.rv_preview_indicator).scrollToPosition(position)
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.btn_back).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_menu).setOnClickListener(this)
        // Every progress change is forwarded so the presenter can push a new duration and text
        // back through refreshDuration; playback restarts only when the thumb is released.
        findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object : OnSeekBarFinishListener() {
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekbar, progress, fromUser)
                mvpPresenter.onSeek(progress)
            }

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
                super.onStopTrackingTouch(seekbar)
                // An unselected play/pause button means playing, so clearing it keeps the button
                // in step with the restart on the next line.
                findViewById<ImageView>(R.id.btn_play_pause).isSelected = false
                mvpPresenter.showGifPreview(true)
            }
        })
        findViewById<ImageView>(R.id.btn_play_pause).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val playPause = findViewById<ImageView>(R.id.btn_play_pause)
                // Selected means paused, so the new state is inverted before it goes to the
                // presenter: selecting stops the preview and clearing restarts it.
                playPause.isSelected = !playPause.isSelected
                mvpPresenter.showGifPreview(!playPause.isSelected)
            }
        })
        findViewById<ImageView>(R.id.btn_reverse).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val reverse = findViewById<ImageView>(R.id.btn_reverse)
                reverse.isSelected = !reverse.isSelected
                // The flag is updated before the preview restarts because the presenter reads
                // isReverse while starting playback.
                isReverse = reverse.isSelected
                findViewById<ImageView>(R.id.btn_play_pause).isSelected = false
                mvpPresenter.showGifPreview(true)
            }


        })
    }

    /**
     * Stores the delay as well as the label, so a later makeGif or preview restart uses the value
     * shown here.
     */
    override fun refreshDuration(duration: Int, text: String) {
        this.duration = duration
        findViewById<TextView>(R.id.tv_duration).text = text
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_back -> {
                finish()
            }
            R.id.btn_menu -> mvpPresenter.startToPreview()
            // Storage read and write permission is requested first, and makeGif runs only after it
            // is granted; a denial leaves the screen as it is.
            R.id.btn_next -> PermissionKit.getInstance(this).request(RequestOptions.Builder().setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).build(), object : RequestListener {
                override fun onDenied(permissions: MutableList<String>?) {
                }

                override fun onGranted() {
                    mvpPresenter.makeGif()
                }

            })
        }
    }

    override fun isReverse(): Boolean {
        return isReverse
    }

    /**
     * Returns the live list rather than a copy, so the presenter sees changes made by refreshList.
     */
    override fun getPaths(): ArrayList<String> {
        return paths
    }

    override fun getDuration(): Int {
        return duration
    }

    override fun getActivity(): Activity? {
        return this
    }

    override fun showProgress(msg: String) {
        ProgressDialogUtil.showProgress(this, msg)
    }

    override fun dismissProgress() {
        ProgressDialogUtil.dismiss()
    }

    override fun onGifMake(isSuccess: Boolean, path: String) {
        // The share screen opens only when the presenter reports success with a non-empty output
        // path; a failure reaches here as false with an empty string and does nothing.
        if (isSuccess && !TextUtils.isEmpty(path)) {
            Router.newIntent(this).to(ShareActivity::class.java).putString("key_share_path", path).launch()
        }
    }

    override fun refreshList(path: ArrayList<String>) {
        // Clearing and refilling keeps the same list instance, so the adapters and the presenter,
        // which hold this reference, see the new frames; the title count is then recomputed.
        this.paths.clear()
        this.paths.addAll(path)
        mAdapter.setNewData(paths)
        mIndicatorAdapter.setNewData(paths)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = String.format(resources.getString(R.string.title_format), paths.size)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on so the presenter and its model can turn a selection into a new
        // frame list, which comes back through refreshList.
        mvpPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Playback runs only while the screen is visible; onPause sends false, which stops the
        // preview and closes any progress dialog.
        mvpPresenter.showGifPreview(true)
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        mvpPresenter.showGifPreview(false)
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ImmersionBar.with(this).destroy()
    }
}
