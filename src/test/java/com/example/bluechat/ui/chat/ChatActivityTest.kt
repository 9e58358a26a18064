/*
 * Drives ChatActivity as Alice in her one-to-one chat with Bob. Bob acts through IM server calls,
 * Alice's local messages live in ChatDatabase, and both run against a live IM server. setUp drops
 * the database instance, creates both users, logs Alice into the SDK and looks up the conversation
 * id. Each test opens the chat through open() and polls with await or settle while replies come
 * back on other threads. It then checks the adapter's items, laid-out rows, the server's history
 * and the Room rows. The last two tests check that one message never shows twice and that a revoke
 * replaces the stored message.
 */
package com.example.bluechat.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.ui.call.CallActivity
import com.example.bluechat.ui.profile.ContactProfileActivity
import com.example.bluechat.waitUntil
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.Message
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The chat screen as Alice uses it, with Bob acting through the IM server as his own app would. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    /**
     * A getter, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()
    private val gson = Gson()
    /**
     * New accounts each test, so no server history is shared between tests.
     */
    private lateinit var alice: TestAccounts.Account
    private lateinit var bob: TestAccounts.Account
    private lateinit var cid: String
    /**
     * Kept so tearDown can take the opened chat through pause, stop and destroy; it stays null if
     * a test never opens one.
     */
    private var controller: ActivityController<ChatActivity>? = null

    @Before
    fun setUp() {
        resetDatabase()
        alice = TestAccounts.create("Alice")
        bob = TestAccounts.create("Bob")
        TestAccounts.sdkLogin(alice)
        // Alice's conversation id with Bob for session type 1. The open() extras, the server calls
        // and the Room queries all use it.
        cid = OpenIMClient.getInstance().conversationManager.getConversationIDBySessionType(bob.userID, 1)!!
    }

    @After
    fun tearDown() {
        // Shuts the chat down before the database is dropped.
        controller?.pause()?.stop()?.destroy()
        resetDatabase()
    }

    // Each test has its own files; the chat's own DB thread may still be writing, so the old
    // instance is dropped rather than closed under it.
    private fun resetDatabase() {
        ChatDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // ---------- helpers ----------

    /** Opens the chat with Bob the way My friends does. */
    private fun open(): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra("conversationID", cid)
            .putExtra("userID", bob.userID)
            .putExtra("groupID", "")
            .putExtra("title", "Bob")
            .putExtra("faceURL", "")
        // setup() runs create, start and resume, so the chat is fully on screen when open()
        // returns.
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        return controller!!.get()
    }

    /** Runs the main looper, virtual time included, until [cond] holds. */
    private fun await(cond: () -> Boolean) = waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        cond()
    }

    /** Lets pending network replies and main-thread work run for a while. */
    private fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    private fun ChatActivity.items() = adapter.getItemsSnapshot()

    /** The row on screen for message [id], after a layout pass. */
    private fun ChatActivity.rowOf(id: String): View {
        // Lays out the list at 1080x1920, scrolls to the row and lays out again so its view holder
        // exists. If the id is not in the list, pos is -1 and the !! fails.
        val rv = findViewById<RecyclerView>(R.id.rvMessages)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        val pos = items().indexOfFirst { it.id == id }
        rv.scrollToPosition(pos)
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun ChatActivity.type(text: String) = findViewById<EditText>(R.id.etInput).setText(text)

    /**
     * Waits until a message with this text is marked Sent. single() then also requires that the
     * text shows only once.
     */
    private fun ChatActivity.send(text: String): ChatMessageAdapter.UiMessage {
        type(text)
        findViewById<View>(R.id.tvSend).performClick()
        await { items().any { it.text == text && it.sendStatus == ChatMessageAdapter.SendStatus.Sent } }
        return items().single { it.text == text }
    }

    /** Taps item [label] of the dialog on top. */
    private fun chooseInDialog(label: String) {
        // Finds the item by its label rather than its position, then idles the looper so the click
        // handler runs before the test goes on.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, index, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicks the positive button of the latest dialog, then idles so its action starts.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Bob's view of the conversation on the server, oldest first. */
    private fun bobHistory(): List<Message> {
        // Up to 100 messages, read with Bob's token, so this is what Bob's app would receive.
        val data = TestAccounts.im(bob, "/msg/get_history", mapOf("conversationID" to cid, "count" to 100))
        return data.getAsJsonArray("messageList").map { gson.fromJson(it, Message::class.java) }
    }

    /**
     * The contentType goes with the elem key, as in the tests below: 101 with textElem, 102 with
     * pictureElem, 103 with soundElem.
     */
    private fun bobSends(contentType: Int, elem: String, body: Any) {
        TestAccounts.im(bob, "/msg/send_msg", mapOf("recvID" to alice.userID, "msg" to mapOf("contentType" to contentType, elem to body)))
    }

    /** Stores [bytes] as Bob's SDK does before sending media; returns the public URL. */
    private fun bobUploads(name: String, bytes: ByteArray): String {
        // A PUT of raw bytes with Bob's token; the JSON reply carries the public URL in data.url.
        val req = Request.Builder().url("${Config.API_URL}/object/sdk/$name").header("token", bob.imToken)
            .put(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        val reply = http.newCall(req).execute().use { gson.fromJson(it.body!!.string(), JsonObject::class.java) }
        return reply.getAsJsonObject("data").get("url").asString
    }

    private fun download(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * Room refuses queries on the main thread by default, so database work runs on the IO
     * dispatcher and the test blocks until it returns.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Alice's stored rows for this conversation, at most 100.
     */
    private fun rows() = io { ChatDatabase.get(app).messageDao().listByConversation(alice.userID, cid, 100) }

    /**
     * An 8x8 PNG written to the cache dir, small but decodable.
     */
    private fun pngFile(name: String): File = File(app.cacheDir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the picker the album button opened with [file], as the system picker would. */
    private fun ChatActivity.pickFromAlbum(file: File) {
        // Taps the album button, requires the started intent to be ACTION_GET_CONTENT and returns
        // RESULT_OK with the file's URI to the activity.
        findViewById<View>(R.id.actionAlbum).performClick()
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // ---------- jobs ----------

    @Test
    fun sendTextRefusesEmptyInputAndReachesThePeerInOrder() {
        // Whitespace-only input must be refused with a toast and must add nothing to the list.
        val chat = open()
        chat.type("   ")
        chat.findViewById<View>(R.id.tvSend).performClick()
        assertEquals("不能发送空白消息", ShadowToast.getTextOfLatestToast())
        assertTrue(chat.items().isEmpty())

        val first = chat.send("hello bob")
        val second = chat.send("second line")
        // A sent message no longer carries a local temp_ id; its id is the one Bob's copy has.
        assertFalse(first.id.startsWith("temp_"))
        assertEquals(listOf("hello bob", "second line"), bobHistory().map { it.textElem?.content })
        assertEquals(listOf(first.id, second.id), bobHistory().map { it.clientMsgID })
        // Room is written after the send, so the rows are polled for rather than read once.
        await { rows().map { it.id }.toSet() == setOf(first.id, second.id) }
        assertTrue(rows().all { it.sendStatus == "Sent" })
    }

    @Test
    fun thePeersReadReceiptTurnsSentBubblesReadLive() {
        // Both bubbles start unread. A receipt in another conversation must leave them unread,
        // while Bob's receipt must flip them to read without reopening the chat.
        val chat = open()
        val sent = listOf(chat.send("one"), chat.send("two"))
        fun readStatus() = sent.map { chat.rowOf(it.id).findViewById<TextView>(R.id.tvReadStatus).text.toString() }
        assertEquals(listOf("未读", "未读"), readStatus())

        // Carol reads what Alice sent her: a receipt for another conversation changes nothing here.
        val carol = TestAccounts.create("Carol")
        // Alice sends Carol a message through the server, so Carol has a conversation she can mark
        // as read.
        TestAccounts.im(alice, "/msg/send_msg", mapOf("recvID" to carol.userID, "msg" to mapOf("contentType" to 101, "textElem" to mapOf("content" to "hi"))))
        val carolCid = OpenIMClient.getInstance().conversationManager.getConversationIDBySessionType(carol.userID, 1)!!
        TestAccounts.im(carol, "/conversation/mark_read", mapOf("conversationID" to carolCid))
        settle()
        assertEquals(listOf("未读", "未读"), readStatus())

        TestAccounts.im(bob, "/conversation/mark_read", mapOf("conversationID" to cid))
        await { readStatus() == listOf("已读", "已读") }
    }

    @Test
    fun messageFromThePeerShowsLiveAndIsMarkedRead() {
        val chat = open()
        bobSends(101, "textElem", mapOf("content" to "hi alice"))
        await { chat.items().any { it.text == "hi alice" } }
        val shown = chat.items().single { it.text == "hi alice" }
        assertTrue(shown.isRead)
        assertEquals("hi alice", chat.rowOf(shown.id).findViewById<TextView>(R.id.tvBubble).text.toString())
        // single() holds because Bob's conversation is Alice's only one.
        await { TestAccounts.im(alice, "/conversation/get_all", emptyMap<String, Any>()).getAsJsonArray("conversations")
            .single().asJsonObject.get("unreadCount").asInt == 0 }
        await { rows().any { it.id == shown.id && it.isRead } }
    }

    @Test
    fun historyComesFromRoomAndAnOlderPageLoadsOnPull() {
        // The rows are stored an hour in the past, one second apart, so message 35 is the newest.
        val t0 = System.currentTimeMillis() - 3_600_000
        io {
            ChatDatabase.get(app).messageDao().upsertAll((1..35).map { i ->
                ChatMessageEntity(alice.userID, "old$i", cid, bob.userID, null, "Text", "old message $i", null, null, null, null, 0,
                    sendTimeMs = t0 + i * 1000, sendStatus = "Sent", isRead = true)
            })
        }
        val chat = open()
        // The first page holds 30 rows: of 35, the newest 30 are shown, which are messages 6 to
        // 35.
        await { chat.items().size == 30 }
        assertEquals("old message 6", chat.items().first().text)
        assertEquals("old message 35", chat.items().last().text)

        // The user pulls the list down.
        val swipe = chat.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is read by reflection and called directly, as a real pull gesture
        // would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The pull loads the 5 older rows in front, so the list runs from message 1 to 35 and the
        // spinner has stopped.
        await { chat.items().size == 35 }
        assertEquals((1..35).map { "old message $it" }, chat.items().map { it.text })
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun replyQuotesTheChosenMessage() {
        val chat = open()
        bobSends(101, "textElem", mapOf("content" to "lunch at noon?"))
        await { chat.items().any { it.text == "lunch at noon?" } }
        val original = chat.items().single()

        // A long press on Bob's bubble opens the message menu, where the reply item is chosen.
        chat.rowOf(original.id).findViewById<View>(R.id.tvBubble).performLongClick()
        chooseInDialog("回复")
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.replyBar).visibility)
        chat.type("yes")
        chat.findViewById<View>(R.id.tvSend).performClick()
        // The text sent and stored carries a [REPLY:id] tag, then the quote, then the typed line.
        // The bubble shows it without the tag.
        val quoted = "[REPLY:${original.id}]回复「lunch at noon?」：\nyes"
        await { chat.items().any { it.text == quoted && it.sendStatus == ChatMessageAdapter.SendStatus.Sent } }
        val reply = chat.items().last()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.replyBar).visibility)
        assertEquals("回复「lunch at noon?」：\nyes", chat.rowOf(reply.id).findViewById<TextView>(R.id.tvBubble).text.toString())
        assertEquals(reply.text, bobHistory().last().textElem?.content)
    }

    @Test
    fun emojiFromThePanelGoesIntoTheInputAndIsSent() {
        val chat = open()
        // Tapping the first two emojis in the first category appends them to the input in that
        // order, and sending delivers them as one message.
        chat.findViewById<View>(R.id.ivEmoji).performClick()
        val panel = chat.findViewById<View>(R.id.emojiPanelContainer)
        assertEquals(View.VISIBLE, panel.visibility)
        val grid = panel.findViewById<RecyclerView>(R.id.rvEmojis)
        // Laid out at 1080x800 so the grid has view holders for positions 0 and 1.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 800)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val input = chat.findViewById<EditText>(R.id.etInput)
        assertEquals(EmojiData.categories[0].emojis.take(2).joinToString(""), input.text.toString())

        chat.findViewById<View>(R.id.tvSend).performClick()
        await { bobHistory().isNotEmpty() }
        assertEquals(EmojiData.categories[0].emojis.take(2).joinToString(""), bobHistory().single().textElem?.content)
    }

    @Test
    fun imageFromTheAlbumReachesThePeerAsAWorkingUrl() {
        // The album picture must reach Bob as a URL whose download equals the file byte for byte.
        val chat = open()
        val png = pngFile("album.png")
        chat.pickFromAlbum(png)
        await { chat.items().any { it.type == ChatMessageAdapter.MsgType.Image && it.sendStatus == ChatMessageAdapter.SendStatus.Sent } }
        val url = bobHistory().single().pictureElem!!.sourcePicture!!.url!!
        assertArrayEquals(png.readBytes(), download(url))
        // The bubble ends up showing the decoded picture, not the placeholder it starts with.
        val placeholder = (app.getDrawable(R.drawable.ic_image_placeholder) as BitmapDrawable).bitmap
        val bubble = { (chat.rowOf(chat.items().single().id).findViewById<ImageView>(R.id.ivImage).drawable as? BitmapDrawable)?.bitmap }
        await { bubble().let { it != null && !it.sameAs(placeholder) } }
    }

    @Test
    fun videoFromTheAlbumReachesThePeerAndOpensInThePlayer() {
        val chat = open()
        // 4096 bytes following the pattern it % 251; the test only compares bytes and never
        // decodes them as video.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
        chat.pickFromAlbum(video)
        await { chat.items().any { it.type == ChatMessageAdapter.MsgType.Video && it.sendStatus == ChatMessageAdapter.SendStatus.Sent } }
        val sent = bobHistory().single()
        // The message must go out with content type 104 and a downloadable video URL.
        assertEquals(104, sent.contentType)
        assertArrayEquals(video.readBytes(), download(sent.videoElem!!.videoUrl!!))

        val item = chat.items().single()
        // Tapping the bubble opens VideoPlayerActivity. The player must play the local file named
        // by its video_url extra.
        chat.rowOf(item.id).findViewById<View>(R.id.flBubble).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started).setup().get()
        val videoView = player.findViewById<VideoView>(R.id.surfaceView)
        assertEquals(Uri.fromFile(File(started.getStringExtra("video_url")!!)).toString(), shadowOf(videoView).videoURIString)
        assertTrue(videoView.isPlaying)
    }

    @Test
    fun holdToTalkStartsTheRecorderButRobolectricCapturesNoAudio() {
        // The permission is granted first, so pressing the button reaches the recorder instead of
        // a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val chat = open()
        chat.findViewById<View>(R.id.ivVoice).performClick()
        val hold = chat.findViewById<TextView>(R.id.tvHoldToTalk)
        assertEquals(View.VISIBLE, hold.visibility)
        // ACTION_DOWN switches the button text to its release prompt. ACTION_UP 1500 ms later ends
        // the recording.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals("松开 发送", hold.text.toString())
        // MediaRecorder here records nothing: its shadow takes the settings but writes no file.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // With no audio file written, the chat shows the recording-failed toast and adds no
        // message.
        assertEquals("录音失败", ShadowToast.getTextOfLatestToast())
        assertTrue(chat.items().isEmpty())
    }

    @Test
    fun voiceNoteFromThePeerPlaysOnTap() {
        val chat = open()
        // A 512-byte upload with media info registered for its URL, so the shadow MediaPlayer can
        // prepare it as a 3000 ms clip.
        val url = bobUploads("note_${System.nanoTime()}.m4a", ByteArray(512) { 7 })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        bobSends(103, "soundElem", mapOf("sourceUrl" to url, "duration" to 3))
        await { chat.items().any { it.type == ChatMessageAdapter.MsgType.Audio } }
        val note = chat.items().single()
        assertEquals(url, note.audioUrl)

        chat.rowOf(note.id).findViewById<View>(R.id.flBubble).performClick()
        // Playing is seen as an AnimationDrawable on the audio icon; the second tap must replace
        // it again.
        await { chat.rowOf(note.id).findViewById<ImageView>(R.id.ivAudio).drawable is AnimationDrawable }
        // A second tap stops it.
        chat.rowOf(note.id).findViewById<View>(R.id.flBubble).performClick()
        await { chat.rowOf(note.id).findViewById<ImageView>(R.id.ivAudio).drawable !is AnimationDrawable }
    }

    @Test
    fun revokedOwnMessageBecomesANoticeOnBothSides() {
        // Alice revokes her own message from the long-press menu. Her row becomes a system notice
        // on screen and in Room.
        val chat = open()
        val msg = chat.send("oops")
        chat.rowOf(msg.id).findViewById<View>(R.id.tvBubble).performLongClick()
        chooseInDialog("撤回")
        await { chat.items().single().type == ChatMessageAdapter.MsgType.System }
        assertEquals("你撤回了一条消息", chat.rowOf(msg.id).findViewById<TextView>(R.id.tvSystemMsg).text.toString())
        await { rows().single().type == "System" }

        val onBobsSide = bobHistory().single()
        // On the server Bob's copy becomes content type 2101, which toUiMessage turns into the
        // notice for the other side.
        assertEquals(2101, onBobsSide.contentType)
        assertEquals("对方撤回了一条消息", onBobsSide.toUiMessage(bob.userID, ChatMessageAdapter.SendStatus.Sent)!!.text)
    }

    @Test
    fun blacklistingThePeerFromTheChatMenu() {
        // The chat menu's blacklist item needs the confirm dialog before the server's black list
        // holds Bob.
        val chat = open()
        chat.findViewById<View>(R.id.ivMoreAction).performClick()
        chooseInDialog("加入黑名单")
        confirmDialog()
        await { ShadowToast.getTextOfLatestToast() == "已将 Bob 加入黑名单" }
        val blacks = TestAccounts.im(alice, "/friend/get_black_list", emptyMap<String, Any>()).getAsJsonArray("blacks")
        assertEquals(bob.userID, blacks.single().asJsonObject.get("userID").asString)
    }

    @Test
    fun clearHistoryEmptiesTheScreenRoomAndTheServerCopy() {
        // Clearing empties the list, Alice's Room rows and her server history, but Bob still has
        // his one copy.
        val chat = open()
        chat.send("to be cleared")
        await { rows().isNotEmpty() }
        chat.findViewById<View>(R.id.ivMoreAction).performClick()
        chooseInDialog("清空聊天记录")
        confirmDialog()
        await { chat.items().isEmpty() && rows().isEmpty() }
        await { TestAccounts.im(alice, "/msg/get_history", mapOf("conversationID" to cid)).getAsJsonArray("messageList").size() == 0 }
        assertEquals(1, bobHistory().size)
    }

    @Test
    fun tappingThePeersAvatarOpensTheirProfile() {
        // Tapping Bob's avatar opens ContactProfileActivity with his user id.
        val chat = open()
        bobSends(101, "textElem", mapOf("content" to "it's me"))
        await { chat.items().isNotEmpty() }
        chat.rowOf(chat.items().single().id).findViewById<View>(R.id.ivAvatar).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(ContactProfileActivity::class.java.name, started.component!!.className)
        assertEquals(bob.userID, started.getStringExtra(ContactProfileActivity.EXTRA_USER_ID))
    }

    @Test
    fun tappingAnImageOpensThePreview() {
        // Tapping Bob's picture opens ImagePreviewActivity with the same URL he sent.
        val chat = open()
        val url = bobUploads("pic_${System.nanoTime()}.png", pngFile("peer.png").readBytes())
        bobSends(102, "pictureElem", mapOf("sourcePicture" to mapOf("url" to url)))
        await { chat.items().any { it.type == ChatMessageAdapter.MsgType.Image } }
        chat.rowOf(chat.items().single().id).findViewById<View>(R.id.flBubble).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(ImagePreviewActivity::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra(ImagePreviewActivity.EXTRA_IMAGE_URL))
    }

    @Test
    fun callButtonsStartTheCallScreenWithThePeer() {
        // The video call button starts an outgoing video call to Bob, so isIncoming must be false;
        // true is only the default passed in.
        val chat = open()
        chat.findViewById<View>(R.id.ivVideoCall).performClick()
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        assertEquals(bob.userID, started.getStringExtra("peerUserID"))
        assertEquals("video", started.getStringExtra("mediaType"))
        assertFalse(started.getBooleanExtra("isIncoming", true))
    }

    @Test
    fun scrollingUpFromCallRecordsToRepliesLeavesNoCallIconOrCallTapOnTheReplies() {
        // Messages 1 to 10 are reply texts and 11 to 30 are video call record texts, with senders
        // alternating by parity.
        val t0 = System.currentTimeMillis() - 3_600_000
        io {
            ChatDatabase.get(app).messageDao().upsertAll((1..30).map { i ->
                val text = if (i <= 10) "[REPLY:q$i]回复「hi」：\nreply $i" else "[VIDEO]00:0${i % 10}"
                ChatMessageEntity(alice.userID, "m$i", cid, if (i % 2 == 0) alice.userID else bob.userID, null, "Text", text,
                    null, null, null, null, 0, sendTimeMs = t0 + i * 1000, sendStatus = "Sent", isRead = true)
            })
        }
        val chat = open()
        await { chat.items().size == 30 }
        val rv = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // A viewport only 400 px tall, so scrolling reuses rows that showed call records for the
        // replies above them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 400)
        // 80 steps of -50 px scroll the list up 4000 px, toward the oldest rows, which are the
        // replies.
        repeat(80) { rv.scrollBy(0, -50) }
        // Only rows attached after the scroll are checked; at least two of them must be replies.
        val replies = (0 until rv.childCount).map { rv.getChildAt(it) }
            .filter { chat.items()[rv.getChildAdapterPosition(it)].text.startsWith("[REPLY:") }
        assertTrue(replies.size >= 2)
        replies.forEach { row ->
            val bubble = row.findViewById<TextView>(R.id.tvBubble)
            // A reused row must drop the call icon, and tapping a reply must start no activity at
            // all.
            assertTrue(bubble.compoundDrawables.all { it == null })
            bubble.performClick()
        }
        assertNull(shadowOf(chat).nextStartedActivity)
    }

    @Test
    fun aRowReusedFromAVideoAwaitingItsFrameKeepsTheNextVideosSnapshot() {
        // Video A has no snapshot path, so its thumbnail comes from the frame registered for its
        // URL at time 0. Video B has a snapshot file on disk.
        val urlA = "${Config.API_URL}/object/sdk/a_${System.nanoTime()}.mp4"
        val frameA = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(urlA), 0, frameA)
        val snapB = pngFile("snapB.png").absolutePath
        val t0 = System.currentTimeMillis() - 60_000
        io {
            ChatDatabase.get(app).messageDao().upsertAll(listOf(
                ChatMessageEntity(alice.userID, "vA", cid, bob.userID, null, "Video", "", null, null, null, null, 0, videoUrl = urlA, sendTimeMs = t0, sendStatus = "Sent", isRead = true),
                ChatMessageEntity(alice.userID, "vB", cid, bob.userID, null, "Video", "", null, null, null, null, 0, videoUrl = "$urlA.b", videoSnapshotPath = snapB, sendTimeMs = t0 + 1000, sendStatus = "Sent", isRead = true)))
        }
        val chat = open()
        await { chat.items().size == 2 }
        val placeholder = (app.getDrawable(R.drawable.ic_image_placeholder) as BitmapDrawable).bitmap
        // Waits until B's own row shows a picture other than the placeholder.
        await { (chat.rowOf("vB").findViewById<ImageView>(R.id.ivSnapshot).drawable as? BitmapDrawable)?.bitmap?.sameAs(placeholder) == false }

        // The list hands one row first to video A, then, before A's frame is back, to video B.
        val rv = chat.findViewById<RecyclerView>(R.id.rvMessages)
        // One holder bound first to A and then to B at once, before A's frame lookup can return.
        val holder = chat.adapter.createViewHolder(rv, chat.adapter.getItemViewType(0))
        chat.adapter.bindViewHolder(holder, 0)
        chat.adapter.bindViewHolder(holder, 1)
        val snapshot = holder.itemView.findViewById<ImageView>(R.id.ivSnapshot)
        val shownB = snapshot.drawable
        // After the pending work runs, the holder must still show B's drawable; A's late frame
        // must not replace it.
        settle()
        assertTrue(snapshot.drawable === shownB)
        assertFalse((snapshot.drawable as? BitmapDrawable)?.bitmap?.sameAs(frameA) == true)
    }

    // ---------- rules the chat rests on ----------

    @Test
    fun ownMessageShowsOnceWhenASyncBringsItBackBeforeTheSendCompletes() {
        // settle() first, so the chat's initial loading is done before the send starts.
        val chat = open()
        settle()
        chat.type("only once")
        chat.findViewById<View>(R.id.tvSend).performClick()
        // The server holds it now, while the send's reply still waits on the main thread.
        val end = System.currentTimeMillis() + 10_000
        // Polls the server in real time without running the main looper, so the send's reply stays
        // queued.
        while (bobHistory().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        val page = gson.fromJson(TestAccounts.im(alice, "/msg/get_history", mapOf("conversationID" to cid)), AdvancedMessage::class.java)
        // Feeds Alice's server history to the chat as a sync result while the send is still
        // pending; the list must still hold one row.
        SyncLatestCallback(cid, chat, AtomicInteger(1), false, true, false).onSuccess(page)
        assertEquals(1, chat.items().size)

        await { chat.items().single().sendStatus == ChatMessageAdapter.SendStatus.Sent }
        // Nor does the IM's copy arriving as a live event add a second row.
        chat.LiveMessageListener().onRecvNewMessage(page.messageList.single())
        settle()
        assertEquals(listOf(page.messageList.single().clientMsgID), chat.items().map { it.id })
    }

    @Test
    fun aRevokeByThePeerReplacesTheStoredMessageLiveAndOnReopen() {
        val chat = open()
        bobSends(101, "textElem", mapOf("content" to "take it back"))
        await { chat.items().isNotEmpty() }
        val id = chat.items().single().id
        // Bob revokes through the server; the open chat must replace the text with the notice
        // without a reload.
        TestAccounts.im(bob, "/msg/revoke_msg", mapOf("conversationID" to cid, "clientMsgID" to id))
        await { chat.items().single().text == "对方撤回了一条消息" }
        // Fully closes the first chat before the row is overwritten and the chat is reopened.
        controller!!.pause().stop().destroy()

        // Room still holds the original text if the notice was not stored; the history's 2101 copy wins on reopen.
        io { ChatDatabase.get(app).messageDao().upsert(ChatMessageEntity.fromUi(alice.userID, cid,
            chat.items().single().copy(type = ChatMessageAdapter.MsgType.Text, text = "take it back"))) }
        // On reopen the server history's revoked copy must win over the original text now stored
        // in Room, on screen and in Room.
        val again = open()
        await { again.items().singleOrNull()?.type == ChatMessageAdapter.MsgType.System }
        assertEquals("对方撤回了一条消息", again.items().single().text)
        await { rows().single().type == "System" }
    }
}
