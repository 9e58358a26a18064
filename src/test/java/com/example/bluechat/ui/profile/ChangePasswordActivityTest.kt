package com.example.bluechat.ui.profile

import android.content.Intent
import android.widget.EditText
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.ui.auth.LoginActivity
import com.example.bluechat.ui.main.MainActivity
import com.example.bluechat.waitUntil
import com.google.android.material.textfield.TextInputLayout
import io.openim.android.sdk.OpenIMClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
}
