/*
 * Full-screen viewer for one chat image, taken from a local file path or a URL passed in the
 * launching intent and loaded with Glide. Pinch gestures are read in dispatchTouchEvent and scale
 * the image view between 0.5x and 5x. A tap on the image or the close button finishes the
 * activity, and a long press copies the image into a public Pictures/BlueChat folder. imageSource
 * is set once in onCreate, and both the displayed load and the save read it, so they use the same
 * source.
 */
package com.example.bluechat.ui.chat

import android.content.ContentValues
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.example.bluechat.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class ImagePreviewActivity : AppCompatActivity() {

    /**
     * Holds a File, a URL String, or null when neither extra gives a usable source.
     */
    private var imageSource: Any? = null
    /**
     * Accumulates across gestures, because each pinch step multiplies the previous value.
     */
    private var scaleFactor = 1.0f
    private var scaleDetector: ScaleGestureDetector? = null
    private lateinit var ivPreview: ImageView

    companion object {
        const val EXTRA_IMAGE_URL = "image_url"
        const val EXTRA_IMAGE_LOCAL_PATH = "image_local_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        ivPreview = findViewById(R.id.ivPreview)
        val btnClose = findViewById<ImageView>(R.id.btnClose)

        btnClose.setOnClickListener { finish() }

        val localPath = intent.getStringExtra(EXTRA_IMAGE_LOCAL_PATH)
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        imageSource = when {
            // A local file wins only if it still exists on disk; a path to a deleted file falls
            // back to the URL.
            !localPath.isNullOrBlank() && File(localPath).exists() -> File(localPath)
            !imageUrl.isNullOrBlank() -> imageUrl
            else -> null
        }

        if (imageSource != null) {
            Glide.with(this)
                .load(imageSource)
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_placeholder)
                .into(ivPreview)
        } else {
            // With no source the placeholder stays, and a long press saves nothing because
            // saveImageToGallery returns on null.
            ivPreview.setImageResource(R.drawable.ic_image_placeholder)
        }

        scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Clamped after multiplying; for example, 4.0 times a step of 1.5 gives 6.0, which
                // is held at 5.0.
                scaleFactor = (scaleFactor * detector.scaleFactor).coerceIn(0.5f, 5.0f)
                ivPreview.scaleX = scaleFactor
                ivPreview.scaleY = scaleFactor
                return true
            }
        })

        ivPreview.setOnClickListener { finish() }
        ivPreview.setOnLongClickListener {
            // Passes the same source that was displayed, so the saved image matches the one on
            // screen.
            saveImageToGallery(imageSource)
            true
        }
    }

    /**
     * The preview consumes its own touches, so the pinch is read here, before they reach it.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            scaleDetector?.onTouchEvent(event)
            // A pinch is no tap: the preview gets a cancel, so lifting the fingers leaves it open.
            if (scaleDetector?.isInProgress == true) event.action = MotionEvent.ACTION_CANCEL
        }
        // The event goes on to the views, changed to a cancel while a pinch is running.
        return super.dispatchTouchEvent(event)
    }

    private fun saveImageToGallery(source: Any?) {
        if (source == null) return
        // asFile makes Glide supply the image as a file, and onResourceReady copies that file's
        // bytes unchanged.
        Glide.with(this)
            .asFile()
            .load(source)
            .into(object : CustomTarget<File>() {
                override fun onResourceReady(
                    resource: File,
                    transition: Transition<in File>?
                ) {
                    try {
                        // A millisecond timestamp keeps the names of successive saves distinct.
                        val fileName = "BlueChat_${System.currentTimeMillis()}.jpg"
                        // From Android 10 the copy goes through MediaStore with a relative path;
                        // older versions write straight into the public Pictures directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val values = ContentValues().apply {
                                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BlueChat")
                            }
                            // If insert or openOutputStream returns null, the copy is skipped
                            // without throwing.
                            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            uri?.let { u ->
                                contentResolver.openOutputStream(u)?.use { out ->
                                    FileInputStream(resource).use { input ->
                                        input.copyTo(out)
                                    }
                                }
                            }
                        } else {
                            val picturesDir = File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                "BlueChat"
                            )
                            // Creates the BlueChat folder when it is missing; an existing folder
                            // is left as it is.
                            picturesDir.mkdirs()
                            val destFile = File(picturesDir, fileName)
                            FileInputStream(resource).use { input ->
                                FileOutputStream(destFile).use { out ->
                                    input.copyTo(out)
                                }
                            }
                        }
                        // An exception thrown while copying skips this line and reaches the catch,
                        // which shows the failure toast with the exception's message.
                        runOnUiThread {
                            Toast.makeText(this@ImagePreviewActivity, "已保存到相册", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@ImagePreviewActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // Nothing to release, because the file has already been copied inside
                // onResourceReady.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }
}
