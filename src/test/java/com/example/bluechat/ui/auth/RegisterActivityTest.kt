/*
 * Fills the register form with a fresh user id and matching passwords, then taps register three
 * times. First the invite code is empty, then it is wrong, then it is the accepted one. Each tap
 * has to produce its own toast. The last tap must open LoginActivity with the new credentials as
 * extras and finish the register screen.
 */
package com.example.bluechat.ui.auth

import android.widget.EditText
import com.example.bluechat.R
import com.example.bluechat.waitUntil
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    @Test
    fun registerRefusesAnEmptyFieldAndAWrongInviteCodeThenOpensLoginFilledIn() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fun field(id: Int) = activity.findViewById<EditText>(id)
        // Counts the toasts before the tap and waits for one more, so a toast with the same text
        // as the last one still counts as a new answer.
        fun register(expectToast: String) {
            val shown = ShadowToast.shownToastCount()
            activity.findViewById<android.view.View>(R.id.btnRegister).performClick()
            waitUntil { ShadowToast.shownToastCount() > shown }
            assertEquals(expectToast, ShadowToast.getTextOfLatestToast())
        }
        assertTrue("nickname is suggested", field(R.id.etNickname).text.isNotBlank())
        // "reg" followed by the first 9 hex digits of a random UUID with its dashes removed,
        // giving a 12-character id no earlier run has registered.
        val userId = "reg" + UUID.randomUUID().toString().replace("-", "").take(9)
        field(R.id.etUsername).setText(userId)
        field(R.id.etPassword).setText("secret123")
        field(R.id.etConfirmPassword).setText("secret123")

        // The order matters: each step fixes only what the previous toast complained about.
        register("请填写完整信息") // no invite code
        field(R.id.etInviteCode).setText("NOPE")
        register("邀请码无效")
        field(R.id.etInviteCode).setText("BLUECHAT")
        register("注册成功，请登录")

        // Taken from the started-activity queue without waiting, because the success toast has
        // already been seen.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(userId, next.getStringExtra("fill_userid"))
        assertEquals("secret123", next.getStringExtra("fill_password"))
        assertTrue(activity.isFinishing)
    }
}
