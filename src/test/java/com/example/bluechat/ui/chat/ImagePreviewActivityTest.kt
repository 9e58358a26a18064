/*
 * Launches ImagePreviewActivity under Robolectric, pointing it at a real PNG in the cache
 * directory, and drives gestures on its ivPreview view. A long press should store one image in
 * MediaStore and show the saved toast. A tap should finish the activity. A two-finger spread
 * should push scaleX above 1.5 and leave the activity open.
 */
package com.example.bluechat.ui.chat

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.ImageView
import com.example.bluechat.R
import com.example.bluechat.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImagePreviewActivityTest {

    /**
     * Writes a 20x20 bitmap so the activity has a decodable file at the path it is given, and
     * setup() carries it through to resumed.
     */
    private fun launch(): ImagePreviewActivity {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "preview.png")
        file.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, ImagePreviewActivity::class.java)
            .putExtra(ImagePreviewActivity.EXTRA_IMAGE_LOCAL_PATH, file.absolutePath)
        return Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun longPressSavesTheImageToTheGalleryAndTapCloses() {
        val activity = launch()
        val preview = activity.findViewById<ImageView>(R.id.ivPreview)
        preview.performLongClick()
        // The save completes after the click returns, so the test waits for any toast before
        // checking its text.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        // Exactly one row in the images collection means the long press inserted the image once.
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)?.use {
            assertEquals(1, it.count)
        }
        preview.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pinchOnThePreviewZoomsIt() {
        val activity = launch()
        val preview = activity.findViewById<ImageView>(R.id.ivPreview)
        val t = SystemClock.uptimeMillis()
        // Places pointer 0 at 300 minus spread and pointer 1 at 300 plus spread, so the finger
        // distance is twice the spread. The event time grows with the spread, so later moves carry
        // later times.
        fun ev(action: Int, spread: Float, pointers: Int) = MotionEvent.obtain(
            t, t + (spread * 10).toLong(), action, pointers,
            Array(pointers) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(pointers) { i -> MotionEvent.PointerCoords().apply { x = 300f + if (i == 0) -spread else spread; y = 300f } },
            0, 0, 1f, 1f, 0, 0, 0, 0
        )
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 50f, 1))
        // The second finger's pointer index is encoded in the action bits, as Android expects for
        // ACTION_POINTER_DOWN.
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, 2))
        // The distance grows from 100 at the start to between 120 and 400, up to four times the
        // start, so a scale above 1.5 is expected.
        for (s in 60..200 step 20) activity.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, s.toFloat(), 2))
        assertTrue("scale ${preview.scaleX}", preview.scaleX > 1.5f)
        // Lifting the fingers ends the pinch; the zoomed preview stays open.
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f, 2))
        activity.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 200f, 1))
        // Runs any pending main-thread work, such as a delayed tap that would finish the activity,
        // before checking that it is still open.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
    }
}
