/*
 * Robolectric tests for MainActivity itself: its bottom-navigation tabs, the keep-alive service it
 * starts and its start-up update check. The update test changes the version record on the backend
 * through publish and restores the record it read first in a finally block, so other tests see the
 * server unchanged. Fragment swaps and async work are completed by idling the main looper before
 * asserting.
 */
package com.example.bluechat.ui.main

import android.widget.TextView
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.im.ImKeepAliveService
import com.example.bluechat.notification.NotificationHelper
import com.example.bluechat.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * One shared client serves both reads and writes of the version record.
     */
    private val http = OkHttpClient()
    private val versionUrl = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/version"

    /**
     * Posts the given JSON as the published version; check throws IllegalStateException if the
     * server does not answer with success.
     */
    private fun publish(json: String) {
        http.newCall(Request.Builder().url(versionUrl).post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { check(it.isSuccessful) }
    }

    @Test
    fun theMainScreenOpensOnTheChatsTabAndSwitchesTabs() {
        TestAccounts.sdkLogin(TestAccounts.create())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The selected item is nav_contacts while the container holds ChatFragment; this is the
        // start-up state the test pins.
        assertEquals(R.id.nav_contacts, nav.selectedItemId)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ChatFragment)
        nav.selectedItemId = R.id.nav_me
        // Tab changes commit fragment transactions on the main looper, so it is idled before the
        // container is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is MeFragment)
        nav.selectedItemId = R.id.nav_news
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is NewsFragment)
    }

    @Test
    fun withNotificationsAllowedTheMainScreenKeepsTheAppAliveInTheForeground() {
        TestAccounts.sdkLogin(TestAccounts.create())
        val app = RuntimeEnvironment.getApplication()
        // POST_NOTIFICATIONS is granted before the activity is set up, because the keep-alive
        // start is expected only when notifications are allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Reads started services until the shadow returns null; first throws
        // NoSuchElementException if no ImKeepAliveService start was recorded.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == ImKeepAliveService::class.java.name }
        // The recorded intent is used to create the service and run one start command with flags 0
        // and start ID 1.
        val service = Robolectric.buildService(ImKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification must be posted on the keep-alive channel.
        assertEquals(NotificationHelper.CHANNEL_KEEPALIVE, notification.channelId)
    }

    @Test
    fun theStartUpUpdateCheckOffersOnlyANewerPublishedVersion() {
        TestAccounts.sdkLogin(TestAccounts.create())
        // The current version record is read first so finally can put it back whatever the test
        // does.
        val current = http.newCall(Request.Builder().url(versionUrl).build()).execute().use { it.body!!.string() }
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // Fifty rounds of idle plus 20 ms give the check about a second; with the current
            // record no dialog may appear.
            repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertNull(ShadowDialog.getLatestDialog())

            // A higher version is published with forceUpdate true, so a fresh MainActivity must
            // offer it and the dialog must not be cancelable.
            publish("""{"versionCode":124,"versionName":"3.9.5","forceUpdate":true,
                "downloadUrl":"${Config.OBJECT_STORAGE_URL}/openim/releases/app-3.9.5.apk","changelog":"Faster chat"}""")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("发现新版本 3.9.5", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
            assertEquals("Faster chat", dialog.findViewById<TextView>(android.R.id.message).text.toString())
            assertFalse(shadowOf(dialog).isCancelable)
        } finally {
            publish(current)
        }
    }
}
