/*
 * Robolectric tests for the Me tab, hosted either in a bare AppCompatActivity by openMeTab or
 * inside MainActivity. They cover loading the profile from the server, editing nickname and the
 * rank, region and signature fields through a bottom sheet, avatar upload through uCrop, the
 * settings switches, call alert mode, notification setup, update checks, clearing history and
 * logout. State lives in several shared-preference files and the chat database, and the tests
 * clear these around or within each test so earlier data cannot satisfy later checks. Server-side
 * results are verified with direct IM calls, often as a second account.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.dropChatDatabase
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.answer
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.ui.auth.LoginActivity
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.ChatMessageEntity
import com.example.bluechat.ui.settings.NotificationSetupActivity
import com.example.bluechat.util.AvatarCache
import com.example.bluechat.util.CallDiagnostic
import com.example.bluechat.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.yalantis.ucrop.UCrop
import io.openim.android.sdk.OpenIMClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {
    /**
     * A getter, so each use fetches the current application from Robolectric.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()

    /**
     * Runs both before and after each test so no test starts with, or leaves behind, rows in the
     * chat database.
     */
    @Before
    @After
    fun dropDatabase() = dropChatDatabase()

    /** The Me tab as MainActivity shows it, in a fresh host activity. */
    private fun openMeTab(): ActivityController<AppCompatActivity> {
        // A plain host activity gives the fragment a window without MainActivity's other start-up
        // work.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // commitNow adds the fragment synchronously, so its views exist when the caller returns.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, MeFragment()).commitNow()
        return host
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types [value] into the Me tab's bottom-sheet editor and saves. */
    private fun editInSheet(value: String) {
        // The sheet is taken as the latest dialog shown, so the row tap that opens it must come
        // just before.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.editText).setText(value)
        sheet.findViewById<View>(R.id.btnSave).performClick()
    }

    /**
     * Reads one user's record as asUser sees it; index 0 fails if the server returns no entry.
     */
    private fun serverInfo(asUser: TestAccounts.Account, userId: String) =
        TestAccounts.im(asUser, "/user/get_users_info", mapOf("userIDs" to listOf(userId)))
            .getAsJsonArray("usersInfo")[0].asJsonObject

    /**
     * commit() clears the cache synchronously, so a reopened tab cannot show cached values.
     */
    private fun forgetProfileCache() = app.getSharedPreferences("profile_cache", Context.MODE_PRIVATE).edit().clear().commit()

    @Test
    fun theMeTabShowsTheProfileFromTheServer() {
        val account = TestAccounts.create("Alice")
        val face = "${Config.OBJECT_STORAGE_URL}/openim/avatars/alice.jpg"
        TestAccounts.im(account, "/user/update_user_info_ex", mapOf("userInfo" to mapOf("userID" to account.userID,
            "faceURL" to face, "ex" to """{"rank":"组长","region":"深圳","signature":"你好"}""")))
        TestAccounts.sdkLogin(account)

        val me = openMeTab().get()
        // The rank from ex is shown in tvGender; once it appears, the rest of the profile has
        // loaded too.
        waitUntil { me.text(R.id.tvGender) == "组长" }
        assertEquals("ID：${account.userID}", me.text(R.id.tvUserId))
        assertEquals("Alice", me.text(R.id.tvNickname))
        assertEquals("深圳", me.text(R.id.tvRegion))
        assertEquals("你好", me.text(R.id.tvSignature))
        // The face URL is cached under "avatar_url_" plus the user ID.
        assertEquals(face, app.getSharedPreferences("profile_cache", Context.MODE_PRIVATE).getString("avatar_url_${account.userID}", null))
    }

    @Test
    fun leavingTheMeTabBeforeTheProfileArrivesDoesNotCrash() {
        val account = TestAccounts.create("Alice")
        TestAccounts.im(account, "/user/update_user_info_ex", mapOf("userInfo" to mapOf("userID" to account.userID,
            "ex" to """{"rank":"组长"}""")))
        TestAccounts.sdkLogin(account)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The tab is left with no looper turn between, so each profile answer arrives after it.
        repeat(3) {
            nav.selectedItemId = R.id.nav_me
            main.supportFragmentManager.executePendingTransactions()
            nav.selectedItemId = R.id.nav_contacts
            main.supportFragmentManager.executePendingTransactions()
        }
        // Twenty-five rounds of idle plus 20 ms, about half a second, let the late profile answers
        // land on fragments that are already gone.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        nav.selectedItemId = R.id.nav_me
        // Coming back to the tab must still load the profile.
        waitUntil { main.text(R.id.tvGender) == "组长" }
        assertEquals("Alice", main.text(R.id.tvNickname))
    }

    @Test
    fun anEditedNicknameIsSyncedButAnEmptyOneIsRefusedAndAStaleTokenIsReported() {
        val account = TestAccounts.create("Bob")
        val friend = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val tokens = app.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE)
        // The token used for the server sync is read from these preferences, which the test later
        // overwrites.
        tokens.edit().putString("im_token", account.imToken).commit()
        val me = openMeTab().get()
        waitUntil { me.text(R.id.tvNickname) == "Bob" }

        me.findViewById<View>(R.id.tvNickname).performClick()
        // An empty nickname is refused and the shown name stays "Bob".
        editInSheet("")
        assertEquals("Bob", me.text(R.id.tvNickname))

        me.findViewById<View>(R.id.tvNickname).performClick()
        editInSheet("Bobby")
        // The shown name changes at once, before the server confirms.
        assertEquals("Bobby", me.text(R.id.tvNickname))
        waitUntil { ShadowToast.getTextOfLatestToast() == "昵称已更新" }
        // The change must be visible on the server to another account.
        assertEquals("Bobby", serverInfo(friend, account.userID).get("nickname").asString)

        // The server refuses a stale token, and the screen says the change is only kept locally.
        tokens.edit().putString("im_token", "stale").commit()
        me.findViewById<View>(R.id.tvNickname).performClick()
        editInSheet("Bobby2")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已本地保存，服务端稍后同步" }

        // Without the cache, the reopened tab must still show "Bobby2".
        forgetProfileCache()
        val reopened = openMeTab().get()
        waitUntil { reopened.text(R.id.tvNickname) == "Bobby2" }
    }

    @Test
    fun rankRegionAndSignatureAreMergedIntoTheProfile() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val me = openMeTab().get()
        // A new account has no rank, so the placeholder text shows first.
        waitUntil { me.text(R.id.tvGender) == "未设置" }

        // Each triple is the row to tap, the text view to check and the value to type.
        for ((row, view, value) in listOf(
            Triple(R.id.layoutGender, R.id.tvGender, "经理"),
            Triple(R.id.layoutRegion, R.id.tvRegion, "广东 深圳"),
            Triple(R.id.layoutSignature, R.id.tvSignature, "今天也要加油, \"冲\": 明天"),
        )) {
            me.findViewById<View>(row).performClick()
            editInSheet(value)
            waitUntil { me.text(view) == value }
        }
        val ex = serverInfo(account, account.userID).get("ex").asString
        // The stored ex must hold all three keys in this order, with the quotes escaped.
        assertEquals("""{"rank":"经理","region":"广东 深圳","signature":"今天也要加油, \"冲\": 明天"}""", ex)

        forgetProfileCache()
        val reopened = openMeTab().get()
        waitUntil { reopened.text(R.id.tvSignature) == "今天也要加油, \"冲\": 明天" }
        assertEquals("经理", reopened.text(R.id.tvGender))
        assertEquals("广东 深圳", reopened.text(R.id.tvRegion))
    }

    @Test
    fun aCroppedAvatarIsUploadedAndFriendsSeeIt() {
        val account = TestAccounts.create()
        val friend = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val host = openMeTab().get()
        waitUntil { host.text(R.id.tvNickname).isNotBlank() }

        host.findViewById<View>(R.id.ivAvatar).performClick()
        val pick = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A 40x40 PNG in the cache directory stands for the picked image.
        val picked = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // uCrop opens on the picked image; it writes the square crop to the output it was given.
        val crop = shadowOf(host).nextStartedActivityForResult
        // The pick result must start uCrop's activity, matched by class name.
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.intent.component?.className)
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // A 2000-byte pattern where byte i is i*13 wrapped to a byte, e.g. i = 20 gives 260, which
        // becomes 4; it is compared byte for byte after download.
        val cropped = ByteArray(2000) { (it * 13).toByte() }
        File(output.path!!).writeBytes(cropped)
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        // The user leaves the tab while the upload runs; the new avatar is saved all the same.
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment is removed right after the crop result, so the upload must finish without
        // it.
        host.supportFragmentManager.run { beginTransaction().remove(fragments.filterIsInstance<MeFragment>().single()).commitNow() }

        // Waits up to 20 seconds for the new faceURL to reach the server.
        waitUntil(20_000) { serverInfo(friend, account.userID).get("faceURL")?.asString?.isNotBlank() == true }
        val url = serverInfo(friend, account.userID).get("faceURL").asString
        // The URL must lie under the object storage's avatars path; the URL is the assertion
        // message.
        assertTrue(url, url.startsWith("${Config.OBJECT_STORAGE_URL}/openim/avatars/"))
        http.newCall(Request.Builder().url(url).build()).execute().use { assertArrayEquals(cropped, it.body!!.bytes()) }
        // Both AvatarCache and the profile-cache preferences must hold the uploaded URL.
        assertEquals(url, AvatarCache.get(account.userID))
        assertEquals(url, app.getSharedPreferences("profile_cache", Context.MODE_PRIVATE).getString("avatar_url_${account.userID}", null))
    }

    @Test
    fun theFourSwitchesKeepTheirStateAfterReopening() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val switches = listOf(R.id.switchDoNotDisturb, R.id.switchNewMessage, R.id.switchCallNotification, R.id.switchBlockFriend)
        val me = openMeTab().get()
        // Defaults are off, on, on, off; one tap flips each switch.
        assertEquals(listOf(false, true, true, false), switches.map { me.findViewById<CompoundButton>(it).isChecked })
        switches.forEach { me.findViewById<View>(it).performClick() }

        val reopened = openMeTab().get()
        // The reopened tab must show every switch flipped.
        assertEquals(listOf(true, false, false, true), switches.map { reopened.findViewById<CompoundButton>(it).isChecked })
        val settings = app.getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        // The values are stored per account, under keys ending in the user ID.
        assertFalse(settings.getBoolean("call_notification_${account.userID}", true))
        assertTrue(settings.getBoolean("dnd_enabled_${account.userID}", false))
    }

    @Test
    fun callRepairClearsSwitchesKeptOnlyUnderTheOlderSharedKeys() {
        TestAccounts.sdkLogin(TestAccounts.create())
        // The keys without a user ID are the older shared form; setting them must register as an
        // issue.
        app.getSharedPreferences("account_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("dnd_enabled", true).putBoolean("call_notification", false).commit()
        assertTrue(CallDiagnostic.diagnose(app).hasIssues())
        // The repair must report success and leave no issue behind.
        assertTrue(CallDiagnostic.fixCallReception(app))
        assertFalse(CallDiagnostic.diagnose(app).hasIssues())
        val me = openMeTab().get()
        // After the repair the tab shows the default do-not-disturb and call-notification states.
        assertFalse(me.findViewById<CompoundButton>(R.id.switchDoNotDisturb).isChecked)
        assertTrue(me.findViewById<CompoundButton>(R.id.switchCallNotification).isChecked)
    }

    @Test
    fun theCallAlertModeIsChosenFromTheList() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val me = openMeTab().get()
        assertEquals("响铃+振动", me.text(R.id.tvCallAlertMode))

        me.findViewById<View>(R.id.rowCallAlertMode).performClick()
        val list = latestAlertDialog().listView
        // performItemClick needs the row view, so the adapter builds it for position 2, the
        // vibrate-only entry.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        assertEquals("仅振动", me.text(R.id.tvCallAlertMode))
        // The choice is saved as "vibrate" and shown again on a freshly opened tab.
        assertEquals("vibrate", CallRingtone.getAlertMode(app))
        assertEquals("仅振动", openMeTab().get().text(R.id.tvCallAlertMode))
    }

    @Test
    fun theNotificationSetupRowShowsItsStatusAndOpensTheSetupScreen() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val host = openMeTab()
        val me = host.get()
        assertEquals("去开启", me.text(R.id.tvNotifSetupStatus))

        me.findViewById<View>(R.id.rowNotificationSetup).performClick()
        assertEquals(NotificationSetupActivity::class.java.name, shadowOf(me).nextStartedActivity.component?.className)
        // The user allows running in the background in the system settings, then comes back.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pausing and resuming makes the tab read the battery-optimization state again.
        host.pause().resume()
        assertEquals("已优化 ✓", me.text(R.id.tvNotifSetupStatus))
    }

    @Test
    fun checkingForUpdatesOffersANewerVersionOnlyWhenOneIsPublished() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        val versionUrl = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/version"
        fun publish(json: String) = http.newCall(Request.Builder().url(versionUrl)
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }
        // The current record is read so finally can restore it.
        val current = http.newCall(Request.Builder().url(versionUrl).build()).execute().use { it.body!!.string() }
        try {
            val me = openMeTab().get()
            // The tab shows the installed version as v3.9.4.
            assertEquals("v3.9.4", me.text(R.id.tvCurrentVersion))
            // Publishes 3.9.6 with code 125, which the check must offer in a dialog.
            publish("""{"versionCode":125,"versionName":"3.9.6","forceUpdate":false,
                "downloadUrl":"${Config.OBJECT_STORAGE_URL}/openim/releases/app-3.9.6.apk","changelog":"New tab"}""")
            me.findViewById<View>(R.id.btnCheckUpdate).performClick()
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals("发现新版本 3.9.6", latestAlertDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            latestAlertDialog().dismiss()

            // With the original record back, the check must end in the up-to-date toast and show
            // no dialog.
            publish(current)
            me.findViewById<View>(R.id.btnCheckUpdate).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本 v3.9.4" }
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            publish(current)
        }
    }

    @Test
    fun clearingChatHistoryEmptiesTheServerAndTheLocalStore() {
        val account = TestAccounts.create()
        val peer = TestAccounts.create()
        TestAccounts.im(account, "/msg/send_msg", mapOf("recvID" to peer.userID,
            "msg" to mapOf("contentType" to 101, "textElem" to mapOf("content" to "hello"))))
        // The conversation ID is "si_" plus both user IDs in sorted order, so the same ID comes
        // out whoever sent the message.
        val cid = listOf(account.userID, peer.userID).sorted().let { "si_${it[0]}_${it[1]}" }
        val dao = ChatDatabase.get(app).messageDao()
        runBlocking(Dispatchers.IO) {
            // A local copy of the message is stored so the test can see that clearing also empties
            // the local store.
            dao.upsert(ChatMessageEntity(account.userID, "m1", cid, account.userID, null, "Text", "hello", null, null, null, null, 0,
                sendTimeMs = 1L, sendStatus = "Sent", isRead = true))
        }
        TestAccounts.sdkLogin(account)
        val me = openMeTab().get()

        me.findViewById<View>(R.id.btnClearChat).performClick()
        latestAlertDialog().answer()
        waitUntil { ShadowToast.getTextOfLatestToast() == "聊天记录已清空" }
        val history = TestAccounts.im(account, "/msg/get_history", mapOf("conversationID" to cid, "count" to 20))
        assertEquals(0, history.getAsJsonArray("messageList").size())
        // Up to 10 rows are read, and none may remain.
        assertEquals(0, runBlocking(Dispatchers.IO) { dao.listByConversation(account.userID, cid, 10).size })
    }

    @Test
    fun loggingOutClearsTheSessionAndOpensTheLoginScreenWithoutRestoringIt() {
        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        // What the login screen saved when this user logged in.
        app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
            .putString("saved_user_id", account.userID).putString("saved_password", account.password).commit()
        app.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).edit()
            .putString("im_user_id", account.userID).putString("im_token", account.imToken).commit()
        val me = openMeTab().get()

        me.findViewById<View>(R.id.btnLogout).performClick()
        var login: Intent? = null
        // Polls the started activities, keeping the intent once one appears.
        waitUntil { shadowOf(me).nextStartedActivity?.also { login = it } != null }
        assertEquals(LoginActivity::class.java.name, login!!.component?.className)
        // The login screen is opened with force_login set.
        assertTrue(login!!.getBooleanExtra("force_login", false))
        assertTrue(me.isFinishing)
        // The SDK's login status must read 1 after logout.
        assertEquals(1, OpenIMClient.getInstance().loginStatus)
        assertTrue(app.getSharedPreferences("user_session", Context.MODE_PRIVATE).all.isEmpty())
        assertTrue(app.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).all.isEmpty())

        // The login screen stays: no saved session logs the user straight back in.
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        // About half a second of idling gives the login screen time to act on any saved session;
        // it must start nothing.
        repeat(25) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(shadowOf(loginScreen).nextStartedActivity)
        assertEquals(1, OpenIMClient.getInstance().loginStatus)
    }

    @Test
    fun eachLogoutLeavesNoPushClientIdOnTheServer() {
        val account = TestAccounts.create()
        // Five rounds of login, token registration and logout; each must leave the server with no
        // push token.
        repeat(5) {
            TestAccounts.sdkLogin(account)
            // The push client id the app registered at login.
            TestAccounts.im(account, "/third/fcm_update_token", mapOf("fcmToken" to "cid-$it", "expireTime" to 0))
            val me = openMeTab().get()
            me.findViewById<View>(R.id.btnLogout).performClick()
            waitUntil { OpenIMClient.getInstance().loginStatus == 1 }
            // The server's reply must lack the fcmToken field once logout has finished.
            waitUntil { !TestAccounts.im(account, "/third/get_fcm_token", emptyMap<String, Any>()).has("fcmToken") }
        }
    }
}
