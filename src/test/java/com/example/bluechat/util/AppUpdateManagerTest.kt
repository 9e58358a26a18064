package com.example.bluechat.util

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.Config
import com.example.bluechat.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    private val http = OkHttpClient()
    private val versionUrl = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/version"

    private fun publish(json: String) {
        http.newCall(Request.Builder().url(versionUrl).post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { check(it.isSuccessful) }
    }

    @Test
    fun onlyANewerPublishedVersionIsOffered() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val current = http.newCall(Request.Builder().url(versionUrl).build()).execute().use { it.body!!.string() }
        try {
            AppUpdateManager.checkUpdate(activity)
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertNull(ShadowDialog.getLatestDialog())

            publish("""{"versionCode":124,"versionName":"3.9.5","forceUpdate":true,
                "downloadUrl":"${Config.OBJECT_STORAGE_URL}/openim/releases/app-3.9.5.apk","changelog":"Faster chat"}""")
            AppUpdateManager.checkUpdate(activity)
            waitUntil { ShadowDialog.getLatestDialog() != null }
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            assertEquals("发现新版本 3.9.5", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
            assertEquals("Faster chat", dialog.findViewById<TextView>(android.R.id.message).text.toString())
            assertFalse(shadowOf(dialog).isCancelable)
        } finally {
            publish(current)
        }
    }
}
