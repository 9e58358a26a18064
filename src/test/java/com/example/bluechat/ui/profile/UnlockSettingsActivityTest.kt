/*
 * Tests the screen lock as a user meets it: setting a gesture through GestureSetupActivity,
 * setting a PIN from a dialog, being asked for the lock when the main screen comes back, and the
 * forgot-password way out to login. Screens started for a result are built by hand from the
 * recorded intent. Their result is handed back with receiveResult. Stored state is checked in the
 * unlock_settings preferences. idle advances the main looper's clock so that the screens' delayed
 * work runs between drawings.
 */
package com.example.bluechat.ui.profile

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.answer
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.ui.auth.LoginActivity
import com.example.bluechat.ui.main.MainActivity
import com.example.bluechat.ui.unlock.GestureSetupActivity
import com.example.bluechat.ui.unlock.UnlockVerifyActivity
import java.time.Duration
import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
        // Each cell's width and height is a third of the area inside the padding.
        val w = (width - paddingLeft - paddingRight) / 3f
        val h = (height - paddingTop - paddingBottom) / 3f
        val t = SystemClock.uptimeMillis()
        cells.forEachIndexed { i, c ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            // Cell c lies in column c % 3 and row c / 3, and the touch lands at its centre. For
            // example, cell 5 is column 2, row 1.
            dispatchTouchEvent(MotionEvent.obtain(t, t, action, paddingLeft + (c % 3) * w + w / 2, paddingTop + (c / 3) * h + h / 2, 0))
        }
        val last = cells.last()
        // The finger lifts on the last cell, which ends the pattern.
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
        // A confirmation that differs from the first drawing is refused and nothing is stored.
        pattern.draw(6, 3, 0, 1, 2)
        idle(400)
        pattern.draw(8, 7, 4, 3)
        assertEquals("两次绘制的手势不一致，请重新绘制", setup.findViewById<TextView>(R.id.tvError).text.toString())
        idle(1100)
        assertFalse(setup.isFinishing)
        assertNull(settings.getSharedPreferences("unlock_settings", Context.MODE_PRIVATE).getString("gesture_password", null))

        // After the mismatch the setup starts over, so this drawing counts as the first one and
        // the hint asks for the confirmation.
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
        // Cell.of takes the row and then the column, so cells 0, 1, 2 and 5 become (0,0), (0,1),
        // (0,2) and (1,2). The preference holds the SHA-1 string of that list, not the cells
        // themselves.
        val drawn = listOf(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2))
        assertEquals(PatternUtils.patternToSha1String(drawn), prefs.getString("gesture_password", null))

        // The lock screen asks for the gesture: a wrong one is refused, the drawn one unlocks.
        BlueChatApplication.isAppUnlocked = false
        // The lock screen is expected to show the gesture pad for the method just stored.
        val lock = Robolectric.buildActivity(UnlockVerifyActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.layoutGesture).visibility)
        val lockPattern = lock.findViewById<PatternView>(R.id.patternView)
        lockPattern.draw(0, 3, 6, 7)
        // The error counts this as the first failed try out of five.
        assertEquals("手势密码错误 (1/5)", lock.findViewById<TextView>(R.id.tvError).text.toString())
        idle(1100)
        lockPattern.draw(0, 1, 2, 5)
        assertTrue(lock.isFinishing)
        // A right gesture finishes the lock screen at once with RESULT_OK and marks the app
        // unlocked.
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        assertTrue(BlueChatApplication.isAppUnlocked)
    }

    @Test
    fun aPinLockIsAskedForWhenTheAppComesBackAndAWrongPinIsRefused() {
        TestAccounts.sdkLogin(TestAccounts.create())
        val settingsScreen = Robolectric.buildActivity(UnlockSettingsActivity::class.java).setup()
        val settings = settingsScreen.get()
        settings.findViewById<View>(R.id.layoutPassword).performClick()
        latestAlertDialog().answer("2468")
        // idle(0) runs what the dialog's click posted, without moving the clock.
        idle(0)
        assertEquals("数字密码", settings.findViewById<TextView>(R.id.tvCurrentMethod).text.toString())
        settingsScreen.pause().stop().destroy()

        // Unlocked earlier in this run; the user leaves the app and comes back to the main screen.
        BlueChatApplication.isAppUnlocked = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().stop()
        // Stopping and restarting the main screen stands for the user leaving the app and coming
        // back. That is what should clear isAppUnlocked and ask for the lock.
        main.restart().start().resume()
        var ask: Intent? = null
        // Main may start several screens for a result, so they are taken off one by one until the
        // lock screen turns up. If none is left, ask stays null and the ask!! below fails the
        // test.
        while (ask == null) {
            val next = shadowOf(main.get()).nextStartedActivityForResult ?: break
            if (next.intent.component?.className == UnlockVerifyActivity::class.java.name) ask = next.intent
        }
        assertFalse(BlueChatApplication.isAppUnlocked)

        val lock = Robolectric.buildActivity(UnlockVerifyActivity::class.java, ask!!).setup().get()
        lock.findViewById<EditText>(R.id.etPassword).setText("1357")
        lock.findViewById<View>(R.id.btnUnlock).performClick()
        assertEquals("密码错误 (1/5)", lock.findViewById<TextView>(R.id.tvError).text.toString())
        assertFalse(lock.isFinishing)
        lock.findViewById<EditText>(R.id.etPassword).setText("2468")
        lock.findViewById<View>(R.id.btnUnlock).performClick()
        assertTrue(lock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        assertTrue(BlueChatApplication.isAppUnlocked)
        // The lock's result is handed back to main, which must stay open after a successful
        // unlock.
        shadowOf(main.get()).receiveResult(ask, Activity.RESULT_OK, null)
        assertFalse(main.get().isFinishing)
    }

    @Test
    fun forgettingTheLockClearsItAndGoesToLogin() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the lock screen below already reads a PIN lock and a
        // saved IM token.
        app.getSharedPreferences("unlock_settings", Context.MODE_PRIVATE).edit()
            .putString("unlock_method", "PASSWORD").putString("numeric_password", "1111").commit()
        app.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).edit().putString("im_token", "t").commit()
        val lock = Robolectric.buildActivity(UnlockVerifyActivity::class.java).setup().get()

        lock.findViewById<View>(R.id.tvForgotPassword).performClick()
        latestAlertDialog().answer()
        idle(0)
        val login = shadowOf(lock).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("force_login", false))
        // Forgetting the lock wipes every unlock setting and the saved IM token, so the app no
        // longer asks for a lock.
        assertTrue(app.getSharedPreferences("unlock_settings", Context.MODE_PRIVATE).all.isEmpty())
        assertNull(app.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).getString("im_token", null))
        assertFalse(UnlockSettingsActivity.shouldShowUnlockScreen(app))
    }
}
