package com.example.bluechat.ui.profile

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.example.bluechat.R
import com.example.bluechat.ui.unlock.GestureSetupActivity
import java.time.Duration
import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnlockSettingsActivityTest {

    /** Drags a finger through the given cells (0..8, row by row) as a user would. */
    private fun PatternView.draw(vararg cells: Int) {
        val w = (width - paddingLeft - paddingRight) / 3f
        val h = (height - paddingTop - paddingBottom) / 3f
        val t = SystemClock.uptimeMillis()
        cells.forEachIndexed { i, c ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            dispatchTouchEvent(MotionEvent.obtain(t, t, action, paddingLeft + (c % 3) * w + w / 2, paddingTop + (c / 3) * h + h / 2, 0))
        }
        val last = cells.last()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, paddingLeft + (last % 3) * w + w / 2, paddingTop + (last / 3) * h + h / 2, 0))
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aGestureDrawnTwiceBecomesTheLock() {
        val settings = Robolectric.buildActivity(UnlockSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.layoutGesture).performClick()
        val started = shadowOf(settings).nextStartedActivityForResult
        assertEquals(GestureSetupActivity::class.java.name, started.intent.component?.className)

        val setup = Robolectric.buildActivity(GestureSetupActivity::class.java, started.intent).setup().get()
        val pattern = setup.findViewById<PatternView>(R.id.patternView)
        pattern.draw(0, 1, 2, 5)
        assertEquals("请再次绘制确认手势密码", setup.findViewById<TextView>(R.id.tvHint).text.toString())
        idle(400)
        pattern.draw(0, 1, 2, 5)
        idle(600)
        assertTrue(setup.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)

        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("手势密码", settings.findViewById<TextView>(R.id.tvCurrentMethod).text.toString())
        val prefs = settings.getSharedPreferences("unlock_settings", Context.MODE_PRIVATE)
        assertEquals("GESTURE", prefs.getString("unlock_method", null))
        val drawn = listOf(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2))
        assertEquals(PatternUtils.patternToSha1String(drawn), prefs.getString("gesture_password", null))
    }
}
