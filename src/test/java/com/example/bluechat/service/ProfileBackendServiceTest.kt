/*
 * Runs ProfileBackendService.syncOnLogin against a live backend in both directions. When the
 * backend has no profile for the user, the local cached fields must be uploaded. When it has one,
 * the profile must overwrite the local cache. The local side is the profile_cache preferences,
 * keyed per user as field name, underscore, user id.
 */
package com.example.bluechat.service

import android.content.Context
import com.example.bluechat.Config
import com.example.bluechat.waitUntil
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileBackendServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Keys carry the user id as a suffix; for example the nickname of uid prof123 is stored under
     * nickname_prof123.
     */
    private val prefs = app.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)

    /**
     * Turns the callback into a blocking call: null means no answer yet, and the answer has to be
     * true.
     */
    private fun syncOnLogin(userId: String) {
        var result: Boolean? = null
        ProfileBackendService.syncOnLogin(app, userId) { result = it }
        waitUntil { result != null }
        assertEquals(true, result)
    }

    @Test
    fun withNoProfileOnTheBackendTheLocalOneIsUploaded() {
        // The nanoTime suffix gives an id the backend has no profile for yet.
        val uid = "prof${System.nanoTime()}"
        prefs.edit().putString("nickname_$uid", "Local Nick").putInt("gender_$uid", 1).commit()

        syncOnLogin(uid)

        // Reads the backend's copy directly over HTTP and expects a JSON object with a profile
        // member.
        val body = OkHttpClient().newCall(
            Request.Builder().url("${Config.BLUECHAT_BACKEND_BASE_URL}/api/profile/$uid").build()
        ).execute().use { it.body!!.string() }
        val profile = JsonParser.parseString(body).asJsonObject["profile"].asJsonObject
        assertEquals("Local Nick", profile["nickname"].asString)
        assertEquals(1, profile["gender"].asInt)
    }

    @Test
    fun aProfileOnTheBackendIsWrittenIntoTheLocalCache() {
        val uid = "prof${System.nanoTime()}"
        // Saved earlier, e.g. from the user's other phone.
        var saved: Boolean? = null
        ProfileBackendService.saveProfile(
            UserProfile(uid, nickname = "Server Nick", faceUrl = "http://127.0.0.1:9000/openim/avatars/a.jpg", signature = "hi")
        ) { saved = it }
        waitUntil { saved != null }
        // A stale local nickname that the sync must replace with the server's.
        prefs.edit().putString("nickname_$uid", "Old Nick").commit()

        syncOnLogin(uid)

        assertEquals("Server Nick", prefs.getString("nickname_$uid", null))
        assertEquals("http://127.0.0.1:9000/openim/avatars/a.jpg", prefs.getString("avatar_path_$uid", null))
        assertEquals("hi", prefs.getString("signature_$uid", null))
    }
}
