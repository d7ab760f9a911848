/*
 * Robolectric tests that drive the app through its screens as a user would, with shadows supplying
 * video metadata, media store rows and permission results. Videos are empty files whose metadata
 * and frames are registered with ShadowMediaMetadataRetriever. Preview frames are three small
 * JPEGs in the cache dir whose shapes identify them. Background work is awaited by polling and
 * draining the main looper, and playback time by advancing the looper's clock. makeGif must run
 * before anything reads shared.
 */
package com.peltator.gif

import android.Manifest.permission.*
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.*
import android.preference.ListPreference
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.adesk.adsdk.JAdSDK
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import com.cherish.basekit.BaseKit
import com.peltator.gif.loader.*
import com.peltator.gif.main.*
import com.peltator.gif.picker.*
import com.peltator.gif.preview.*
import com.peltator.gif.settings.*
import com.peltator.gif.share.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Each job from its start; the first test is the README's start too. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same directory PreviewModel.composeGif writes GIFs into; test videos and extracted
     * frames go under it too.
     */
    private val root = File(Environment.getExternalStorageDirectory(), "peltator/gifmaster")
    /**
     * Lazy, so only tests that touch it build MainActivity; setup takes it through create, start
     * and resume.
     */
    private val mainScreen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main by lazy { mainScreen.get() }
    /** Frames 40x30, 30x40 and 40x40, told apart by their shapes. */
    private val frames = listOf(40 to 30, 30 to 40, 40 to 40).mapIndexed { i, (w, h) ->
        File(app.cacheDir, "f$i.jpg").apply { outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) } }.path
    }
    /**
     * Opens the preview on the three test frames, in order.
     */
    private val previewScreen by lazy { Robolectric.buildActivity(GifPreviewActivity::class.java, Intent().putExtra("key_preview_paths", ArrayList(frames))).setup() }
    private val preview by lazy { previewScreen.get() }

    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Polls every 20 ms for up to 20 s, draining the main looper each time so results posted from
     * background threads are delivered; past that it fails with timed out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            looper.idle()
        }
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun row(activity: Activity, list: Int, position: Int): View {
        // Lets pending layout run first, or the holder may not exist yet and the !! fails.
        looper.idle()
        return activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Flips the picker's second tick, as given before, and returns what done gives. */
    private fun pickSecond(intent: Intent, ticked: Boolean): Intent {
        val picker = Robolectric.buildActivity(PickerActivity::class.java, intent).setup().get()
        val tick = row(picker, R.id.rv_picker, 1).findViewById<CheckBox>(R.id.cb_tick)
        // Checks the box starts as expected before flipping it.
        assertEquals(ticked, tick.isChecked)
        tick.performClick()
        click(picker, R.id.btn_done)
        return shadowOf(picker).resultIntent
    }

    /**
     * Registers a 64x48 video of the given rotation and length, with count frames of 32x24 spaced
     * stepMs apart. Timestamps are in microseconds, so count 3 at 1000 ms gives 0, 1000000 and
     * 2000000. The file itself stays empty.
     */
    private fun video(name: String, rotation: Int, durationMs: Int, count: Int, stepMs: Int = 1000): File {
        val file = File(root, name)
        file.parentFile!!.mkdirs()
        file.createNewFile()
        val keys = intArrayOf(METADATA_KEY_VIDEO_WIDTH, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_ROTATION, METADATA_KEY_DURATION)
        // Values pair with keys by index, so both lists must keep the same order.
        listOf(64, 48, rotation, durationMs).forEachIndexed { i, value -> ShadowMediaMetadataRetriever.addMetadata(file.path, keys[i], "$value") }
        repeat(count) { ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(file.path), it * stepMs * 1000L, 32, 24, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)) }
        return file
    }

    /**
     * Takes the activity main last started for a result and checks its request code. It then
     * clears the queue, so a later nextStartedActivity sees only what the result itself starts.
     */
    private fun answer(request: Int, data: Intent?) {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(request, started.requestCode)
        shadowOf(main).clearNextStartedActivities()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun pickVideo(file: File) {
        click(main, R.id.btn_video)
        answer(111, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Waits for main to start the preview, checks every frame lies under root/.photo/ and reports
     * each as width x height, such as 32x24.
     */
    private fun previewSizes(): List<String> {
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity.getStringArrayListExtra("key_preview_paths")!!.map {
            assertTrue(it.startsWith("$root/.photo/"))
            BitmapFactory.decodeFile(it).run { "" + width + "x" + height }
        }
    }

    /**
     * Moves the main looper's clock forward, running whatever becomes due, such as the next
     * playback frame.
     */
    private fun advance(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    private fun assertShows(index: Int) {
        assertTrue(row(preview, R.id.rv_preview_indicator, index).isSelected)
        // Frame 0 is wider than high, 1 higher than wide, 2 square, so the signum of width minus
        // height names the frame: 1, -1 or 0.
        waitFor { (preview.findViewById<ImageView>(R.id.iv_gif).drawable as? BitmapDrawable)?.bitmap?.run { Integer.signum(width - height) } == intArrayOf(1, -1, 0)[index] }
    }

    /** The title, and the lengths of both strips. */
    private fun lists() = listOf(R.id.rv_preview, R.id.rv_preview_indicator).map { preview.findViewById<RecyclerView>(it).adapter!!.itemCount }
        .joinToString(" ", preview.findViewById<TextView>(R.id.tv_title).text.toString() + " ")

    /**
     * Set by makeGif, so shareScreenSendsTheGif calls that first.
     */
    private lateinit var shared: Intent

    /** Makes the GIF; once the share screen opens, its format, size (its first frame's) and delays. */
    private fun makeGif(): String {
        // Granted up front so the GIF is made without a permission prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        click(preview, R.id.btn_next)
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals(app.getString(R.string.toast_gif_create), shadowOf(progress).message)
        waitFor { shadowOf(preview).peekNextStartedActivity() != null }
        // The progress dialog must be gone once the share screen is started.
        assertFalse(progress.isShowing)
        shared = shadowOf(preview).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, shared.component!!.className)
        val gif = File(shared.getStringExtra("key_share_path")!!).readBytes()
        // Glide's decoder with a bitmap pool that keeps nothing; read parses the header and the
        // frame delays, given in ms.
        val decoder = StandardGifDecoder(GifBitmapProvider(BitmapPoolAdapter()))
        decoder.read(gif)
        // The first six bytes are the GIF signature and version; a result looks like GIF89a 40x30
        // [200, 200, 200].
        return String(gif, 0, 6) + " " + decoder.width + "x" + decoder.height + " " + List(decoder.frameCount) { decoder.getDelay(it) }
    }

    @Test
    fun startsAppThenLauncherScreen() {
        // The application must have wired both image loaders and built the ad configuration at
        // startup.
        assertTrue(app is App && BaseKit.imageLoader is GlideLoader && JAdSDK.imageLoader is ImageLoader && JAdSDK.conf != null)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Takes btn_record's parent as the group holding every button; each child must be a
        // TextView.
        val buttons = screen.findViewById<View>(R.id.btn_record).parent as ViewGroup
        val shown = List(buttons.childCount) { (buttons.getChildAt(it) as TextView).text }
        println(screen.title.toString() + ", " + screen.javaClass.simpleName + ": " + shown)
        assertEquals(app.getString(R.string.record_video), shown[0])
    }

    @Test
    fun recordedVideoBecomesRotatedScaledFrames() {
        // Recording needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // A device's media store keeps a legacy app's _data row; Robolectric's own refuses it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
        // A leftover in .photo, which the record click is expected to delete.
        val old = video(".photo/old.jpg", 0, 0, 0)
        // With all three granted, the record click goes straight on to recording.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)
        click(main, R.id.btn_record)
        assertFalse(old.exists())
        val recorded = File(root, ".video").listFiles()!!.single()
        // VID_, then six digits, then .mp4.
        assertTrue(recorded.name.matches(Regex("VID_\\d{6}\\.mp4")))
        // The recorded file gets its metadata only now, after the record intent has been started:
        // 90 degrees, 3 s, 3 frames.
        video(".video/" + recorded.name, 90, 3000, 3)
        // Recording must have inserted exactly one row, into the video media store.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.single().uri)
        answer(222, null)
        // Three frames, each 270 wide and 360 high, so taller than wide after the 90 degree
        // rotation.
        assertEquals(List(3) { "270x360" }, previewSizes())
    }

    @Test
    fun galleryVideoBecomesHalfSizeFramesByTheRules() {
        // 2 s with 2 frames yields two 32x24 frames, half the registered 64x48.
        pickVideo(video("clip.mp4", 90, 2000, 2))
        assertEquals(List(2) { "32x24" }, previewSizes())
        // 1999 ms, just under 2 s, is refused with a toast and no preview.
        pickVideo(video("short.mp4", 0, 1999, 1))
        assertEquals(app.getString(R.string.toast_pic_count), ShadowToast.getTextOfLatestToast())
        // 150 s with 100 registered frames yields all 100.
        pickVideo(video("long.mp4", 0, 150000, 100))
        assertEquals(100, previewSizes().size)
        // Neither a missing file nor one without metadata opens a preview; both end in the failure
        // toast.
        pickVideo(File(root, "missing.mp4"))
        pickVideo(File(root, "bare.mp4").apply { createNewFile() })
        assertEquals(app.getString(R.string.toast_convert_fail), ShadowToast.getTextOfLatestToast())
        // A frame that cannot be had fails the extraction part way: reported too, and no crash.
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        pickVideo(video("broken.mp4", 0, 3000, 1))
        // Four toasts in all: the too-short one, the two failures above and this one.
        waitFor { ShadowToast.shownToastCount() == 4 }
        Thread.currentThread().uncaughtExceptionHandler = null
        // The handler must have caught nothing.
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun fpsSettingChangesFrameCount() {
        click(main, R.id.btn_settings)
        @Suppress("DEPRECATION")
        val fps = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().findPreference("key_count_list") as ListPreference
        // The list read here as fps defaults to 1.
        assertEquals("1", fps.value)
        fps.value = "5"
        // At the new setting, a 1 s clip with 5 frames 200 ms apart yields all 5.
        pickVideo(video("clip.mp4", 0, 1000, 5, 200))
        assertEquals(5, previewSizes().size)
    }

    @Test
    fun pickedPhotosOpenPreview() {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg")
        // Two image rows, which the picker lists as its two rows since nothing is handed to it.
        for (i in 1..2) app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        click(main, R.id.btn_photo)
        // Row 1 starts unticked because no paths were given; ticking it returns one path.
        answer(123, pickSecond(shadowOf(main).peekNextStartedActivity(), false))
        val opened = shadowOf(main).nextStartedActivity
        assertTrue(opened.getStringArrayListExtra("key_preview_paths")!!.single().contains("photo"))
        // Photos are flagged with 1.
        assertEquals(1, opened.getIntExtra("key_is_from_album", 0))
    }

    @Test
    fun leavingStopsRunningExtraction() {
        pickVideo(video("clip.mp4", 0, 3000, 3))
        // Destroys main while extraction is still running.
        mainScreen.pause().stop().destroy()
        // Extraction still writes all three frames.
        waitFor { File(root, ".photo").list()?.size == 3 }
        // Gives any late callback time to post, then runs it; no preview may open.
        Thread.sleep(200)
        looper.idle()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun previewOpensAndPlaysUntilPaused() {
        // The title text, then both strip lengths.
        assertEquals("3 frames 3 3", lists())
        assertEquals(app.getColor(R.color.colorPrimaryDark), preview.window.statusBarColor)
        // An event named view_gif_edit must have been logged under the MobclickAgent tag.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg == "event view_gif_edit" })
        assertShows(0)
        // The default frame length is 500 ms.
        advance(500)
        assertShows(1)
        // After pausing the screen, a further second leaves frame 1 showing.
        previewScreen.pause()
        advance(1000)
        assertShows(1)
    }

    @Test
    fun seekBarSetsDurationAndPaceOfPlayAndGif() {
        val seekbar = preview.findViewById<SeekBar>(R.id.seekbar)
        // Progress 20 means 200 ms; the label shows 0.2 at once.
        seekbar.progress = 20
        assertEquals(app.getString(R.string.duration_format, 0.2f), preview.findViewById<TextView>(R.id.tv_duration).text)
        // Setting progress in code does not call onStopTrackingTouch, so it is called by hand;
        // playback then restarts from frame 0 at the new pace.
        shadowOf(seekbar).onSeekBarChangeListener.onStopTrackingTouch(seekbar)
        assertShows(0)
        advance(200)
        assertShows(1)
        // Three frames of 200 ms each, sized by frame 0.
        assertEquals("GIF89a 40x30 [200, 200, 200]", makeGif())
    }

    @Test
    fun pauseHoldsAndReverseRunsBackwards() {
        // Pauses playback, so a second later frame 0 still shows.
        click(preview, R.id.btn_play_pause)
        advance(1000)
        assertShows(0)
        click(preview, R.id.btn_play_pause)
        click(preview, R.id.btn_reverse)
        // Resumed in reverse, playback starts at the last frame, then steps back to 1 after 500
        // ms.
        assertShows(2)
        advance(500)
        assertShows(1)
        // The GIF follows the reversed order too: its first frame is the square frame 2.
        assertEquals("GIF89a 40x40 [500, 500, 500]", makeGif())
    }

    @Test
    fun chosenFramesRefreshTheListsAndBackFinishes() {
        click(preview, R.id.btn_menu)
        val pick = shadowOf(preview).nextStartedActivityForResult.intent
        // The picker opens with the current frames all ticked; unticking the second leaves frames
        // 0 and 2.
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, pickSecond(pick, true))
        assertEquals(listOf(frames[0], frames[2]), preview.getPaths())
        assertEquals("2 frames 2 2", lists())
        click(preview, R.id.btn_back)
        // Back finishes the preview screen.
        assertTrue(preview.isFinishing)
    }

    @Test
    fun deniedStorageMakesNothing() {
        click(preview, R.id.btn_next)
        val asked = shadowOf(preview).lastRequestedPermission
        // Denies every permission that was asked for.
        preview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertNull(ShadowDialog.getLatestDialog())
        // No progress dialog and no output directory: root.list() is null when the directory does
        // not exist.
        assertNull(root.list())
    }

    @Test
    fun shareScreenSendsTheGif() {
        makeGif()
        val share = Robolectric.buildActivity(ShareActivity::class.java, shared).setup().get()
        click(share, R.id.btn_share)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        val send = shadowOf(share).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/gif", send.action to send.type)
        val name = File(shared.getStringExtra("key_share_path")!!).name
        // The content URI names the FileProvider authority and the gifs path, and ends in the file
        // name.
        assertEquals("content://com.peltator.gif.files/gifs/$name", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }
}
