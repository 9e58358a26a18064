/*
 * Drives LoginActivity through its username, password and login widgets against a live IM server.
 * A wrong password must only show an error toast, and the right one must start MainActivity in a
 * cleared task. The right password must also log the SDK in and save the password and user id in
 * preferences. The second test logs out after a login and opens a new LoginActivity, which must
 * log in again from the saved session with nothing typed.
 */
package com.example.bluechat.ui.auth

import android.content.Context
import android.content.Intent
import android.widget.EditText
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.ui.main.MainActivity
import com.example.bluechat.waitUntil
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Polls until the activity has started something and keeps that first intent, which must then
     * be MainActivity.
     */
    private fun mainStartedBy(activity: LoginActivity): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneOpensTheMainScreen() {
        val account = TestAccounts.create()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(account.userID)
        // The right password with a prefix, so only the password is wrong.
        activity.findViewById<EditText>(R.id.etPassword).setText("wrong${account.password}")
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.etPassword).setText(account.password)
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        val main = mainStartedBy(activity)
        // Masks the flags down to NEW_TASK and CLEAR_TASK, so both must be set whatever else is
        // present. Together they start MainActivity in a new task with the login screen gone from
        // the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals(account.userID, OpenIMClient.getInstance().loginUserID)
        val session = activity.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        // Both the session preferences and the IM token preferences must now hold this login; the
        // second test relies on them.
        assertEquals(account.password, session.getString("saved_password", null))
        assertEquals(account.userID, activity.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).getString("im_user_id", null))
    }

    @Test
    fun theNextLaunchRestoresTheSavedSessionWithoutTyping() {
        val account = TestAccounts.create()
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        first.findViewById<EditText>(R.id.etUsername).setText(account.userID)
        first.findViewById<EditText>(R.id.etPassword).setText(account.password)
        first.findViewById<android.view.View>(R.id.btnLogin).performClick()
        mainStartedBy(first)

        // A new process: the IM SDK starts logged out, only the saved session remains.
        var loggedOut = false
        // Logging out of the SDK stands in for a restart, where only the saved preferences
        // survive.
        OpenIMClient.getInstance().logout(object : OnBase<String> {
            override fun onError(code: Int, error: String?) { loggedOut = true }
            override fun onSuccess(data: String?) { loggedOut = true }
        })
        waitUntil { loggedOut }
        // Only setup() runs here: no field is filled in and no button is tapped.
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        mainStartedBy(next)
        // The restored session also fills the username field.
        assertEquals(account.userID, next.findViewById<EditText>(R.id.etUsername).text.toString())
        assertEquals(account.userID, OpenIMClient.getInstance().loginUserID)
    }
}
