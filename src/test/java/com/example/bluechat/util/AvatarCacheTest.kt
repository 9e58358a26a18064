package com.example.bluechat.util

import com.example.bluechat.TestAccounts
import com.example.bluechat.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvatarCacheTest {

    @Test
    fun getOrFetchLoadsAnotherUsersFaceFromTheImServer() {
        val friend = TestAccounts.create("Friend")
        val face = "http://127.0.0.1:9000/openim/avatars/${friend.userID}.png"
        TestAccounts.im(friend, "/user/update_user_info_ex", mapOf("userInfo" to mapOf("faceURL" to face)))
        TestAccounts.sdkLogin(TestAccounts.create())

        var got: String? = null
        AvatarCache.getOrFetch(friend.userID) { got = it ?: "none" }
        waitUntil { got != null }

        assertEquals(face, got)
        assertEquals(face, AvatarCache.get(friend.userID))
    }
}
