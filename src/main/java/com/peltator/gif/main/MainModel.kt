/*
 * Builds the intents that record a video or pick one from the gallery, then turns the chosen video
 * into JPEG frames. recordVideoIntent calls createMediaFile, which wipes the working directories
 * and keeps the new target in recordFile. onActivityResult routes each request code either to
 * previewOnBitmapsGot or straight to the listener. previewOnBitmapsGot reads size, rotation and
 * duration into shared fields, then extracts up to 100 frames on an IO thread and reports each
 * frame, completion or failure on the main thread. release disposes that running extraction.
 */
package com.peltator.gif.main

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore

import com.cherish.basekit.mmrc.MediaMetadataRetrieverCompat
import com.cherish.basekit.utils.DeviceUtils
import com.cherish.basekit.utils.ImageUtils
import com.cherish.basekit.utils.LogUtils
import com.cherish.basekit.utils.ToastUtils
import com.cherish.basekit.utils.UriUtils
import com.peltator.gif.R

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.util.UUID

class MainModel(private val activity: Activity) {
    /**
     * One retriever is reused for every video; each previewOnBitmapsGot call points it at a new
     * source.
     */
    private val mmrc: MediaMetadataRetrieverCompat = MediaMetadataRetrieverCompat()
    /**
     * Set by createMediaFile and read back when a 222 result arrives, because that result takes
     * its path from here rather than from the intent.
     */
    private var recordFile: File? = null
    private var disposable: Disposable? = null
    /**
     * Written by previewOnBitmapsGot and then read inside the background frame loop.
     */
    private var rotation = 0f
    private var width = 0
    private var height = 0
    private var duration = 0
    private var count = 0

    /**
     * 创建调用摄像机的intent,并在目录中存储录制的视频文件
     */
    fun recordVideoIntent(): Intent {
        var fileUri: Uri? = null
        var file: File? = null
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        try {
            file = createMediaFile()
            // The check holds whenever createMediaFile returned a file, so fileUri is then set; if
            // it returned null or threw, fileUri stays null.
            if (file?.exists() != null)
                fileUri = Uri.fromFile(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            // A quality value of 1 asks the camera for high quality; this extra is set only on the
            // pre-N path.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        } else {//适配安卓7.0 创建一条媒体库id写入文件
            val contentValues = ContentValues(1)
            if (file != null) {
                contentValues.put(MediaStore.Video.Media.DATA, file.absolutePath)
            }
            val uri = activity.application.contentResolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        }
        return intent
    }

    /**
     * 创建调用相册的intent
     */
    fun getVideoToGifIntent(): Intent {
        val intent = Intent()
        intent.type = "video/*"
        intent.action = Intent.ACTION_GET_CONTENT
        return intent
    }

    /**
     * 在指定目录中，存储录制的视频
     */
    @Throws(IOException::class)
    fun createMediaFile(): File? {

        // Clearing first removes the previous recording, compressed data and frame images, so each
        // recording starts from empty working directories.
        clear()

        var file: File? = null
        if (DeviceUtils.isSDCardEnable()) {
            val sdPath = DeviceUtils.getSDCardPath()
            val mediaStorageDir =
                File(sdPath + "/peltator/gifmaster/.video")
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    LogUtils.e("文件夹创建失败")
                    // Returning null here, as when no SD card is enabled, leaves recordVideoIntent
                    // with no file for the output.
                    return null
                }
            }
            var timeStamp = System.currentTimeMillis().toString()
            // Only the digits after the seventh are kept: a timestamp of 1234567890123 gives
            // VID_890123.mp4.
            timeStamp = timeStamp.substring(7)
            val imageFileName = "VID_" + timeStamp
            recordFile =
                File(mediaStorageDir.toString() + File.separator + imageFileName + ".mp4")
            recordFile!!.createNewFile()

            file = recordFile
        }
        return file
    }

    /**
     * Deletes all three working directories under the external storage root; createMediaFile
     * recreates the video directory with mkdirs.
     */
    fun clear() {
        CleanUtils.deleteDir(
            Environment.getExternalStorageDirectory()
                .toString() + "/peltator/gifmaster/.compress"
        ) // 清除压缩的 GIF的原始数据
        CleanUtils.deleteDir(
            Environment.getExternalStorageDirectory()
                .toString() + "/peltator/gifmaster/.video"
        )// 清除录制的视频
        CleanUtils.deleteDir(
            Environment.getExternalStorageDirectory()
                .toString() + "/peltator/gifmaster/.photo"
        ) // 清除合成的静态图
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        convertListener: ConvertListener?
    ) {
        // Request 222 passes even with null data because its path comes from recordFile; the other
        // codes need data, and every code needs RESULT_OK.
        if ((data != null || requestCode == 222) && resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                111 -> {
                    val videoPath =
                        UriUtils.getRealPathFromUri(activity, data?.data)
                    previewOnBitmapsGot(false, videoPath, convertListener)
                }
                222 -> {
                    recordFile?.let {
                        previewOnBitmapsGot(true, it.absolutePath, convertListener)
                    }
                }
                123 -> {
                    // The select_result string list is passed on unchanged with the success flag
                    // set, skipping frame extraction.
                    val imageList = data?.getStringArrayListExtra("select_result")
                    convertListener?.onConvertSuccess(true, imageList)
                }
            }
        }
    }

    /**
     * 转换帧处理
     */
    private fun previewOnBitmapsGot(
        isRecord: Boolean,
        videoPath: String,
        convertListener: ConvertListener?
    ) {
        val framesPerSecond = PreferenceManager.getDefaultSharedPreferences(activity)
            .getString("key_count_list", "1")
        val previewBitmapList =
            ArrayList<ImageItem>()
        // A missing file, or width, height, rotation or duration not numeric: onConvertFail.
        try {
            mmrc.setMediaDataSource(videoPath)
            width = mmrc.extractMetadata(MediaMetadataRetrieverCompat.METADATA_KEY_VIDEO_WIDTH)!!
                .toInt()
            height = mmrc.extractMetadata(MediaMetadataRetrieverCompat.METADATA_KEY_VIDEO_HEIGHT)!!
                .toInt()
            rotation = mmrc.extractMetadata(MediaMetadataRetrieverCompat.METADATA_KEY_VIDEO_ROTATION)!!
                .toFloat()
            duration = mmrc.extractMetadata(MediaMetadataRetrieverCompat.METADATA_KEY_DURATION)!!
                .toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            convertListener?.onConvertFail(e)
            return
        }
        // msPerFrame comes from the preference "key_count_list". With "5", msPerFrame = 200; a
        // 5500 ms video gives count = 27 (5500 / 1000 with "1" gives 5).
        val msPerFrame = 1000 / framesPerSecond!!.toFloat()
        // Truncating division drops any partial last frame interval.
        count = (duration / msPerFrame).toInt()
        // Below two frames only a toast is shown; the listener receives neither success nor
        // failure.
        if (count < 2) {
            //至少需要两帧图片
            ToastUtils.showShort(
                activity.resources.getString(R.string.toast_pic_count)
            )
        } else {
            // Example: 1920×1080 with rotation 90 scales the long side to 360, giving 360×202.5,
            // which the rotation swaps to newWidth 202.5 and newHeight 360.
            val newWidth = getMaxSize(
                rotation,
                width,
                height,
                360
            )[0]
            val newHeight = getMaxSize(
                rotation,
                width,
                height,
                360
            )[1]
            // Frames are capped at 100, so only the first 100·msPerFrame ms of a long video are
            // sampled.
            count = if (count > 100) 100 else count
            // Frames are extracted and saved on an IO thread; the doOn handlers run on the main
            // thread, and the same previewBitmapList is handed to the next and completion
            // handlers.
            disposable = Observable.create(ObservableOnSubscribe<ImageItem> { s ->
                try {
                    for (i in 0 until count) {
                        val log = "\n                        " + count + "---->" + (i + 1) +
                                "\n                        rotation-->" + rotation +
                                "\n                        width----->" + width +
                                "\n                        height---->" + height +
                                "\n                        newWidth-->" + newWidth +
                                "\n                        newHeight-->" + newHeight +
                                "\n                        "
                        LogUtils.d(log)
                        // The frame time is i·msPerFrame ms, in microseconds. Frames are requested
                        // at half the source width and height.
                        var bitmap = mmrc.getScaledFrameAtTime(
                            (i * 1000 * msPerFrame).toLong(),
                            MediaMetadataRetriever.OPTION_CLOSEST, // 取最接近该时间的帧
                            width / 2,
                            height / 2
                        )

                        // The UUID keeps names unique across runs, and the 1-based index orders
                        // frames within a run.
                        val photoFile =
                            File(
                                    Environment.getExternalStorageDirectory()
                                        .toString() + "/peltator/gifmaster/.photo",
                                    "vframe_" + UUID.randomUUID() + "_" + (i + 1) + ".jpg"
                                )
                        val path = photoFile.absolutePath
                        if (isRecord) { // 来自 record，需要调整方向
                            LogUtils.e("isRecord video")
                            // Recorded frames are rotated by the metadata angle, then scaled to
                            // the getMaxSize result; toInt truncates 202.5 to 202.
                            bitmap = ImageUtils.rotate(bitmap, rotation.toInt(), 0.0f, 0.0f)// 对截取帧的方向调整
                            bitmap = ImageUtils.compressByScale(bitmap, newWidth.toInt(), newHeight.toInt()) // 对截取帧的分辨率压缩
                            ImageUtils.save(bitmap, path, Bitmap.CompressFormat.JPEG, true)
                        } else { // 来自 localGallery
                            LogUtils.e("isLocal video")
                            // Gallery frames are saved as extracted, at half the source width and
                            // height.
                            ImageUtils.save(bitmap, path, Bitmap.CompressFormat.JPEG, true)
                        }
                        s.onNext(
                            ImageItem(
                                path = path,
                                index = i + 1,
                                count = count
                            )
                        )
                    }
                } catch (e1: Exception) {
                    // Once onError is sent, the create emitter ignores the onComplete that
                    // follows, so a failure ends the stream without completion.
                    s.onError(e1)
                    e1.printStackTrace()
                }
                s.onComplete()
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(
                    PreviewOnNext(
                        previewBitmapList,
                        convertListener,
                        videoPath
                    )
                )
                .doOnComplete(PreviewOnComplete(convertListener, previewBitmapList))
                .doOnError(PreviewOnError(convertListener))
                .subscribe({}, {}) // doOnError has reported the failure; handled here, it does not crash the app
        }
    }

    /*
     * @return 按最大边长缩放后的帧大小，按旋转角度交换宽高
     */
    fun getMaxSize(rotation: Float, iWidth: Int, iHeight: Int, maxSize: Int): Array<Double> {
        // The longer side becomes maxSize and the other keeps the aspect ratio; a square source
        // takes the else branch and gives maxSize by maxSize.
        var mWidth = maxSize.toDouble()
        var mHeight = maxSize.toDouble()
        if (iWidth > iHeight) {
            mHeight = iHeight * mWidth / iWidth
        } else {
            mWidth = iWidth * mHeight / iHeight
        }
        // Only rotations that truncate to 0 or 180 keep the order; any other angle, such as 90 or
        // 270, swaps width and height.
        return when (rotation.toInt()) {
            0, 180 -> {
                arrayOf(mWidth, mHeight)
            }
            else -> {
                arrayOf(mHeight, mWidth)
            }
        }
    }

    fun release() {
        // Disposing the frame stream stops further items and callbacks from reaching the listener.
        disposable?.dispose()
    }


}
