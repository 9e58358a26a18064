/*
 * Checks moment publishing from the post screen: picking pictures, uploading them to object
 * storage, saving the post on the backend and in the local chat database, and refusing empty or
 * failed posts. The screen is driven through its views and a faked picker result. The outcome is
 * then read back over HTTP from the feed route and the storage URLs. One helper swaps the backend
 * service's lazily built HTTP client for one that always throws and restores it afterwards, which
 * makes the backend look out of reach.
 */
package com.example.bluechat.ui.moments

import com.example.bluechat.dropChatDatabase
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.service.MomentsBackendService
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.util.FileUploadManager
import com.example.bluechat.waitUntil
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostMomentActivityTest {
    private val http = OkHttpClient()

    @Before
    @After
    fun dropDatabase() = dropChatDatabase()

    /**
     * Writes an 8 by 8 PNG of one solid color to the app cache, so each picture has its own bytes
     * to compare after upload.
     */
    private fun picture(name: String, color: Int): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Reads the whole body as bytes without checking the status.
     */
    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    @Test
    fun postsTextWithTwoUploadedImagesAndRefusesAnEmptyPost() {
        val alice = TestAccounts.create("Alice")
        val bob = TestAccounts.create("Bob")
        TestAccounts.befriend(alice, bob)
        TestAccounts.sdkLogin(alice)
        val activity = Robolectric.buildActivity(PostMomentActivity::class.java).setup().get()
        val postButton = activity.findViewById<TextView>(R.id.postButton)

        // Nothing typed or picked: the button is off, and a tap publishes nothing.
        assertFalse(postButton.isEnabled)
        postButton.performClick()
        assertFalse(activity.isFinishing)

        activity.findViewById<TextView>(R.id.addMediaButton).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val pictures = listOf(picture("red.png", Color.RED), picture("green.png", Color.GREEN))
        // Both picks arrive as one ClipData with two items, as a picker with multiple selection
        // returns them.
        val picked = ClipData.newRawUri("", Uri.fromFile(pictures[0])).apply { addItem(ClipData.Item(Uri.fromFile(pictures[1]))) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals("2/9", activity.findViewById<TextView>(R.id.imageCountTextView).text.toString())
        activity.findViewById<EditText>(R.id.textInput).setText("Sunset at the pier")
        postButton.performClick()
        // Uploading two pictures and then posting can be slow, so the wait is raised to 30
        // seconds; the screen finishing marks success.
        waitUntil(30_000) { activity.isFinishing }

        // Bob's app pulls the post from the backend, its two pictures from storage.
        val feed = String(get("${Config.BLUECHAT_BACKEND_BASE_URL}/api/moments/feed?userId=${bob.userID}"))
        val posts = JsonParser.parseString(feed).asJsonObject.getAsJsonArray("posts")
        assertEquals(1, posts.size())
        val post = posts[0].asJsonObject
        assertEquals(alice.userID, post.get("authorId").asString)
        assertEquals("Sunset at the pier", post.get("text").asString)
        assertEquals("image", post.get("mediaType").asString)
        val urls = post.get("mediaUri").asString.split(",")
        assertEquals(2, urls.size)
        // URLs are paired with pictures in pick order, so uploads must keep that order, and each
        // download must match its local file byte for byte.
        urls.zip(pictures).forEach { (url, file) ->
            assert(url.startsWith(Config.OBJECT_STORAGE_URL + "/")) { url }
            assertArrayEquals(file.readBytes(), get(url))
        }
    }

    /** Runs [block] while the app's moments backend calls fail as with the backend out of reach. */
    private fun backendDown(block: () -> Unit) {
        // A Kotlin by-lazy property on an object keeps its delegate in a static field named
        // client$delegate; reading value forces the real client to be built first.
        val lazy = MomentsBackendService::class.java.getDeclaredField("client\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        val live = lazy.value as OkHttpClient
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        // Overwriting the lazy's _value makes the service use a client whose interceptor throws an
        // IOException on every call.
        value.set(lazy, live.newBuilder().addInterceptor { throw IOException("backend out of reach") }.build())
        // finally puts the live client back even if the block fails, so later calls reach the
        // backend again.
        try { block() } finally { value.set(lazy, live) }
    }

    @Test
    fun aPostTheBackendDidNotSaveIsNotKeptAndTheRetryPostsItOnce() {
        val alice = TestAccounts.create("Alice")
        TestAccounts.sdkLogin(alice)
        val activity = Robolectric.buildActivity(PostMomentActivity::class.java).setup().get()
        // Reads up to the ten newest posts stored for Alice on the IO dispatcher and blocks the
        // test thread until the query returns.
        val stored = { runBlocking(Dispatchers.IO) { ChatDatabase.get(activity).momentsPostDao().listLatest(alice.userID, 10).map { it.text } } }
        activity.findViewById<EditText>(R.id.textInput).setText("Rain again")
        backendDown {
            activity.findViewById<TextView>(R.id.postButton).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("发布失败") == true }
        }
        // After the failure nothing is stored locally, and the screen stays open so the user can
        // retry.
        assertEquals(emptyList<String>(), stored())
        assertFalse(activity.isFinishing)

        activity.findViewById<TextView>(R.id.postButton).performClick()
        waitUntil(30_000) { activity.isFinishing }
        // The retry stores and publishes exactly one post, not one for each attempt.
        assertEquals(listOf("Rain again"), stored())
        val feed = String(get("${Config.BLUECHAT_BACKEND_BASE_URL}/api/moments/feed?userId=${alice.userID}"))
        assertEquals(1, JsonParser.parseString(feed).asJsonObject.getAsJsonArray("posts").size())
    }

    @Test
    fun bothStorageBucketsTakeThePublicReadPolicy() {
        // The call returns before its work ends, so completion is detected through its log lines.
        FileUploadManager.ensureBucketsPublicRead()
        val log = { ShadowLog.getLogsForTag("FileUploadManager").map { it.msg } }
        waitUntil(30_000) { "ensureBucketsPublicRead: done" in log() }
        // Both buckets must be reported as set, in this order, and neither as failed.
        assertEquals(listOf("openim", "123456").map { "ensureBucketsPublicRead: set public read policy on bucket $it" },
            log().filter { it.startsWith("ensureBucketsPublicRead: set") || it.startsWith("ensureBucketsPublicRead: failed") })
    }
}
