package com.example.bluechat.ui.profile

import android.content.Intent
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.widget.EditText
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.service.AuthBackend
import com.example.bluechat.ui.auth.LoginActivity
import com.example.bluechat.ui.main.MainActivity
import com.example.bluechat.waitUntil
import com.google.android.material.textfield.TextInputLayout
import io.openim.android.sdk.OpenIMClient
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {

    @Test
    fun aWrongOldPasswordIsRefusedAndTheNewOneLogsIn() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        fun submit(old: String, new: String) {
            screen.findViewById<EditText>(R.id.etOldPassword).setText(old)
            screen.findViewById<EditText>(R.id.etNewPassword).setText(new)
            screen.findViewById<EditText>(R.id.etConfirmPassword).setText(new)
            screen.findViewById<android.view.View>(R.id.btnConfirm).performClick()
        }
        val newPassword = "newpass${account.userID.takeLast(4)}8"

        submit("not${account.password}", newPassword)
        waitUntil { screen.findViewById<TextInputLayout>(R.id.tilOldPassword).error != null }
        assertEquals("原密码错误", screen.findViewById<TextInputLayout>(R.id.tilOldPassword).error.toString())

        submit(account.password, newPassword)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        var login: Intent? = null
        waitUntil { shadowOf(screen).nextStartedActivity?.also { login = it } != null }
        assertEquals(LoginActivity::class.java.name, login!!.component?.className)
        assertTrue(login!!.getBooleanExtra("force_login", false))

        // The login screen it opens takes the new password.
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        loginScreen.findViewById<EditText>(R.id.etUsername).setText(account.userID)
        loginScreen.findViewById<EditText>(R.id.etPassword).setText(newPassword)
        loginScreen.findViewById<android.view.View>(R.id.btnLogin).performClick()
        var main: Intent? = null
        waitUntil { shadowOf(loginScreen).nextStartedActivity?.also { main = it } != null }
        assertEquals(MainActivity::class.java.name, main!!.component?.className)
        assertEquals(account.userID, OpenIMClient.getInstance().loginUserID)
    }

    @Test
    fun leavingTheScreenWhileTheChangeRunsShowsNoResult() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val controller = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup()
        val newPassword = "left${account.userID.takeLast(4)}88"
        for (id in listOf(R.id.etNewPassword, R.id.etConfirmPassword)) controller.get().findViewById<EditText>(id).setText(newPassword)
        controller.get().findViewById<EditText>(R.id.etOldPassword).setText(account.password)
        // While the main thread runs the tap or a task, AuthBackend's calls wait (its OkHttp
        // dispatcher is held), so the coroutine has left the main thread before the server answers
        // and the answer always comes back as a task of its own.
        val requests = (AuthBackend::class.java.getDeclaredMethod("getClient").apply { isAccessible = true }.invoke(AuthBackend) as OkHttpClient).dispatcher
        synchronized(requests) { controller.get().findViewById<android.view.View>(R.id.btnConfirm).performClick() }
        // The main looper runs a task at a time until the next one is the screen's coroutine
        // resuming after the server has made the change, and no further: the answer waits
        // unhandled when the user leaves. (A resume before the change is the one that sends it.)
        // Behind a sync barrier the next task is the first asynchronous one, as the looper picks
        // it, and the queue stays locked from the check to the run, so no task is queued ahead.
        val queue = Looper.getMainLooper().queue
        val messages = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
        val following = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            check(System.currentTimeMillis() < end) { "timed out" }
            val step = synchronized(queue) {
                var next = messages.get(queue) as Message?
                if (next != null && next.target == null) do next = following.get(next) as Message? while (next != null && !next.isAsynchronous)
                if (next == null) return@synchronized "wait"
                val resumed = runCatching { next.callback.javaClass.getField("continuation").get(next.callback) }.getOrNull()
                if (resumed?.javaClass?.name?.startsWith(ChangePasswordActivity::class.java.name) == true &&
                    AuthBackend.login(account.userID, newPassword).ok) return@synchronized "leave"
                synchronized(requests) { shadowOf(Looper.getMainLooper()).runOneTask() }
                "ran"
            }
            if (step == "leave") break
            if (step == "wait") Thread.sleep(5)
        }
        controller.pause().stop().destroy()

        // The left screen shows neither the dialog nor a failure.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
