/*
 * Runs one-to-one calls between a user signed into the app and a CallPeer that answers, joins,
 * sends signals and leaves from outside the app. Outgoing calls start from a real ChatActivity
 * tapping its call button. Incoming ones come from a peer's invite. The main looper's virtual
 * clock is advanced to check the duration display and the ring timeout. The tests check the
 * signals each side receives and the call record left in the caller's chat.
 */
package com.example.bluechat.ui.call

import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.CallPeer
import com.example.bluechat.TestAccounts
import com.example.bluechat.awaitCallRecords
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.im.VideoCallSignal
import com.example.bluechat.dropChatDatabase
import com.example.bluechat.resetCallState
import com.example.bluechat.signInForCalls
import com.example.bluechat.ui.chat.ChatActivity
import com.example.bluechat.waitUntil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Calls between two fresh users: the one under test in the app, the other through stubs/server. */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Closes and forgets the shared ChatDatabase, so call records from one test cannot appear in
     * another.
     */
    @Before
    fun before() = dropChatDatabase()

    @After
    fun after() = resetCallState()

    /** The user taps the chat's voice or video call button; the chat stays behind the call screen. */
    private fun startCall(peer: String, mediaType: String): Pair<ActivityController<ChatActivity>, CallActivity> {
        // Takes from the started-activity queue the first intent for CallActivity, discarding any
        // other intents before it.
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("userID", peer).putExtra("title", peer)).setup()
        (if (mediaType == "video") chat.get().binding.ivVideoCall else chat.get().binding.ivPhoneCall).performClick()
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == CallActivity::class.java.name }
        assertEquals(mediaType, intent.getStringExtra("mediaType"))
        // Paused, not destroyed, so the voice call test can resume it later and look for the call
        // record.
        chat.pause()
        return chat to Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    /**
     * Moves the main looper's virtual clock forward by ms, running any timers due in that span,
     * such as the call duration tick and the ring timeout.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun voiceCallFromTheChatIsAnsweredMutedAndEndsWithARecordWhenThePeerHangsUp() {
        val alice = TestAccounts.create("Alice")
        val bob = CallPeer(TestAccounts.create("Bob"))
        signInForCalls(alice)
        val (chat, call) = startCall(bob.account.userID, "audio")
        assertEquals("正在呼叫…", call.binding.tvStatus.text.toString())

        val invite = bob.await(alice.userID, "invite")
        assertEquals("audio", invite.mediaType)
        bob.send(alice.userID, VideoCallSignal(invite.roomID, "accept", "audio", bob.account.userID))
        // Joins the room without video; the answer counts only once the screen reports both
        // answered and connected.
        bob.join(invite.roomID, video = false)
        waitUntil { call.callAnswered && call.connected }
        assertEquals(View.VISIBLE, call.binding.connectedContainer.visibility)
        assertEquals(View.VISIBLE, call.binding.ivInCallAvatar.visibility)
        // Advancing 3.5 s shows as 00:03, so the display counts whole seconds only.
        advance(3_500)
        assertEquals("00:03", call.binding.tvCallDuration.text.toString())

        call.binding.btnMute.performClick()
        assertEquals("已静音", call.binding.tvMuteToggle.text.toString())
        assertTrue(call.micMuted)

        // The peer's hangup carries the 3 s duration, and that number ends up in the record text.
        bob.send(alice.userID, VideoCallSignal(invite.roomID, "hangup", "audio", bob.account.userID, durationSec = 3))
        bob.leave()
        waitUntil { call.isFinishing }
        // The record is the media tag followed by the seconds, "[AUDIO]3". Its sender is Alice
        // because she placed the call.
        val record = awaitCallRecords(alice.userID, bob.account.userID).single()
        assertEquals("[AUDIO]3", record.text)
        assertEquals(alice.userID, record.senderId)
        // Resuming the chat has to pick up the record written while it was paused.
        chat.resume() // back in the chat the call was made from
        waitUntil { chat.get().adapter.getItemsSnapshot().any { it.text == "[AUDIO]3" && it.isOutgoing } }
    }

    @Test
    fun videoCallFromTheChatShowsThePeerSwitchesCameraAndHangsUp() {
        // Two cameras, front as "0" and back as "1", so switching the camera has somewhere to go.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).apply { addCamera("0", front); addCamera("1", back) }

        val alice = TestAccounts.create("Alice")
        val bob = CallPeer(TestAccounts.create("Bob"))
        signInForCalls(alice)
        val call = startCall(bob.account.userID, "video").second
        val invite = bob.await(alice.userID, "invite")
        assertEquals("video", invite.mediaType)
        bob.send(alice.userID, VideoCallSignal(invite.roomID, "accept", "video", bob.account.userID))
        bob.join(invite.roomID, video = true)
        // Both tracks must exist before the view checks; the remote one comes only after Bob joins
        // with video.
        waitUntil { call.remoteVideoTrack != null && call.localVideoTrack != null }
        assertEquals(View.VISIBLE, call.binding.remoteRenderer.visibility)
        assertEquals(View.GONE, call.binding.videoLoadingOverlay.visibility)
        assertEquals(View.VISIBLE, call.binding.localPreviewContainer.visibility)

        call.binding.btnSwitchCamera.performClick()
        // After one switch, the local track uses camera "1", the back one.
        assertEquals("1", call.localVideoTrack!!.deviceId)

        // Advancing 2.5 s makes the hangup report durationSec 2, and the record reads "[VIDEO]2".
        advance(2_500)
        call.binding.btnHangup.performClick()
        assertTrue(call.isFinishing)
        assertEquals(2, bob.await(alice.userID, "hangup").durationSec)
        val record = awaitCallRecords(alice.userID, bob.account.userID).single()
        assertEquals("[VIDEO]2", record.text)
        bob.leave()
    }

    @Test
    fun unansweredCallEndsAtTheTimeout() {
        val alice = TestAccounts.create("Alice")
        val bob = CallPeer(TestAccounts.create("Bob"))
        signInForCalls(alice)
        val call = startCall(bob.account.userID, "video").second
        bob.await(alice.userID, "invite")
        // Waits until the call screen holds a room id, so the timeout can only be running from
        // then on.
        waitUntil { !call.isFinishing && call.roomId.isNotBlank() }
        // At 59 s the call is still ringing, and one more second ends it: the timeout falls after
        // 59 s and no later than 60 s.
        advance(59_000)
        assertFalse(call.isFinishing)
        advance(1_000)
        assertTrue(call.isFinishing)
        assertEquals("无人接听", call.binding.tvStatus.text.toString())
        assertEquals("timeout", bob.await(alice.userID, "hangup").reason)
        val record = awaitCallRecords(alice.userID, bob.account.userID).single()
        // An unanswered call leaves "[VIDEO]" with no seconds, still sent by the caller.
        assertEquals("[VIDEO]", record.text)
        assertEquals(alice.userID, record.senderId)
    }

    @Test
    fun aSecondCallerGetsBusyWhileACallIsOn() {
        val alice = TestAccounts.create("Alice")
        val bob = CallPeer(TestAccounts.create("Bob"))
        val carol = CallPeer(TestAccounts.create("Carol"))
        signInForCalls(alice)
        val call = startCall(bob.account.userID, "audio").second
        bob.await(alice.userID, "invite")

        // Carol invites Alice while the call to Bob is still ringing.
        carol.send(alice.userID, VideoCallSignal("room-" + System.nanoTime(), "invite", "audio", carol.account.userID))
        // Carol must be rejected with reason "busy", and Alice's ongoing call must not finish.
        assertEquals("busy", carol.await(alice.userID, "reject").reason)
        assertFalse(call.isFinishing)
    }

    @Test
    fun incomingCallRingsAndShowsInTheForegroundThenIsAnsweredAndHungUp() {
        val alice = CallPeer(TestAccounts.create("Alice"))
        val bob = TestAccounts.create("Bob")
        signInForCalls(bob)
        // In the foreground the invite opens CallActivity directly instead of going through the
        // notification service.
        BlueChatApplication.appInForeground = true
        val roomId = "room-" + System.nanoTime()
        alice.send(bob.userID, VideoCallSignal(roomId, "invite", "video", alice.account.userID))

        var started: Intent? = null
        // Takes the first started activity and requires it to be CallActivity.
        waitUntil { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(CallActivity::class.java.name, started!!.component!!.className)
        assertTrue(started!!.getBooleanExtra("isIncoming", false))
        assertEquals(roomId, started!!.getStringExtra("roomID"))
        assertEquals(alice.account.userID, started!!.getStringExtra("peerUserID"))
        assertTrue(CallRingtone.isActive())

        // Built from the very intent the app started, so the extras checked above are the ones the
        // screen reads.
        val call = Robolectric.buildActivity(CallActivity::class.java, started).setup().get()
        assertEquals("邀请你视频通话", call.binding.tvStatus.text.toString())
        assertEquals(View.VISIBLE, call.binding.acceptContainer.visibility)
        call.binding.btnAccept.performClick()
        // Tapping accept must stop the ringtone at once.
        assertFalse(CallRingtone.isActive())
        alice.await(bob.userID, "accept")
        alice.join(roomId, video = true)
        waitUntil { call.connected && call.callAnswered && call.remoteVideoTrack != null }
        assertEquals(View.VISIBLE, call.binding.connectedContainer.visibility)
        advance(2_500)
        assertEquals("00:02", call.binding.tvCallDuration.text.toString())

        call.binding.btnHangup.performClick()
        // Advancing 2.5 s before Bob hangs up gives durationSec 2. The record's sender is Alice
        // because she was the caller.
        assertEquals(2, alice.await(bob.userID, "hangup").durationSec)
        val record = awaitCallRecords(bob.userID, alice.account.userID).single()
        assertEquals("[VIDEO]2", record.text)
        assertEquals(alice.account.userID, record.senderId)
        alice.leave()
    }
}
