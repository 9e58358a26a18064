package com.example.bluechat.utils

import android.net.Uri
import com.example.bluechat.Config
import com.example.bluechat.waitUntil
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileUploadHelperTest {

    @Test
    fun anUploadedAvatarIsServedAtTheReturnedUrl() {
        val app = RuntimeEnvironment.getApplication()
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val picked = File(app.cacheDir, "cropped_avatar").apply { writeBytes(bytes) }
        var url: String? = null
        var error: String? = null

        FileUploadHelper.uploadFile(app, Uri.fromFile(picked), onSuccess = { url = it }, onError = { error = it })
        waitUntil(20_000) { url != null || error != null }

        assertNull(error)
        assertTrue(url!!, url!!.startsWith("${Config.OBJECT_STORAGE_URL}/openim/avatars/"))
        OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute().use {
            assertEquals("image/jpeg", it.header("Content-Type"))
            assertArrayEquals(bytes, it.body!!.bytes())
        }
    }
}
