package com.example.bluechat.util

import android.content.Context
import com.example.bluechat.Config
import com.example.bluechat.waitUntil
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {

    @Test
    fun aCrashIsKeptWhileTheServerRefusesItAndSentOnTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val uid = "crash${System.nanoTime()}"
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("saved_user_id", uid).commit()
        val pending = File(app.filesDir, "pending_java_crash.json")

        // A report the server refuses stays for the next start (BlueChatApplication.onCreate
        // installs the reporter, which sends what is pending).
        pending.writeText("{")
        // A new process: the reporter's install-once guard starts unset.
        (CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.get(CrashReporter) as AtomicBoolean).set(false)
        app.onCreate()
        Thread.sleep(1500)
        assertEquals("{", pending.readText())

        CrashReporter.recordScreen("ChatActivity")
        Thread { throw IllegalStateException("boom $uid") }.apply { start(); join() }
        assertTrue(pending.readText().contains("boom $uid"))

        app.onCreate() // next start
        waitUntil { !pending.exists() }
        val body = OkHttpClient().newCall(
            Request.Builder().url("${Config.BLUECHAT_BACKEND_BASE_URL}/api/client-crashes?userId=$uid").build()
        ).execute().use { it.body!!.string() }
        val crash = JsonParser.parseString(body).asJsonObject["crashes"].asJsonArray.single().asJsonObject
        assertEquals("java.lang.IllegalStateException", crash["exceptionClass"].asString)
        assertEquals("boom $uid", crash["exceptionMessage"].asString)
        assertEquals("ChatActivity", crash["screen"].asString)
        assertEquals(123, crash["versionCode"].asInt)
    }
}
