package com.example.bluechat.service

import com.example.bluechat.TestAccounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthBackendTest {

    @Test
    fun registrationNeedsAValidInviteCodeAndAFreeId() {
        val refused = AuthBackend.register("x" + System.nanoTime(), "abc12345", "Nick", "WRONG")
        assertFalse(refused.ok)
        assertEquals("邀请码无效", refused.errMsg)

        val taken = TestAccounts.create()
        assertFalse(AuthBackend.register(taken.userID, "abc12345", "Nick", "BLUECHAT").ok)
    }

    @Test
    fun loginAndPasswordChangeCheckThePassword() {
        val a = TestAccounts.create()
        val wrong = AuthBackend.login(a.userID, a.password + "x")
        assertFalse(wrong.ok)
        assertEquals(null, wrong.imToken)

        val badOld = AuthBackend.changePassword(a.userID, "nope1234", "new12345")
        assertFalse(badOld.ok)
        assertTrue(badOld.errMsg!!.contains("原密码"))

        assertTrue(AuthBackend.changePassword(a.userID, a.password, "new12345").ok)
        assertFalse(AuthBackend.login(a.userID, a.password).ok)
        assertTrue(AuthBackend.login(a.userID, "new12345").imToken!!.isNotBlank())
    }
}
