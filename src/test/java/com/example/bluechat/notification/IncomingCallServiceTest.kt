/*
 * Follows an audio invite that arrives while the app is in the background. It checks that the
 * invite starts IncomingCallService, and then runs that service by hand. The service must post a
 * notification with a full-screen CallActivity intent for the room, and that notification has a
 * reject action. Firing the reject action must remove the notification, send Alice a reject for
 * the room, leave one call record and stop the ringtone.
 */
package com.example.bluechat.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.CallPeer
import com.example.bluechat.TestAccounts
import com.example.bluechat.awaitCallRecords
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.im.VideoCallSignal
import com.example.bluechat.dropChatDatabase
import com.example.bluechat.resetCallState
import com.example.bluechat.signInForCalls
import com.example.bluechat.ui.call.CallActivity
import com.example.bluechat.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun before() = dropChatDatabase()

    @After
    fun after() = resetCallState()

    @Test
    fun callInTheBackgroundShowsANotificationWhoseRejectActionEndsIt() {
        val alice = CallPeer(TestAccounts.create("Alice"))
        val bob = TestAccounts.create("Bob")
        signInForCalls(bob)
        // In the background the invite is expected to start a service rather than the call screen.
        BlueChatApplication.appInForeground = false
        val roomId = "room-" + System.nanoTime()
        alice.send(bob.userID, VideoCallSignal(roomId, "invite", "audio", alice.account.userID))

        var started: Intent? = null
        // Drains the started-service queue on each pass until the IncomingCallService intent
        // appears. Other services started meanwhile are taken off the queue and dropped.
        waitUntil {
            started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == IncomingCallService::class.java.name }
            started != null
        }
        assertTrue(CallRingtone.isActive())
        // Robolectric does not run started services: run it as the system would.
        Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1)

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is looked up under the room id's hashCode, so that value has to be the
        // id it was posted with.
        val shown = nm.getNotification(roomId.hashCode())
        assertEquals("lieying_call_v15", shown.channelId)
        // The saved intent is the one wrapped in the PendingIntent, which is what the system would
        // launch full screen.
        val fullScreen = shadowOf(shown.fullScreenIntent).savedIntent
        assertEquals(CallActivity::class.java.name, fullScreen.component!!.className)
        assertEquals(roomId, fullScreen.getStringExtra("roomID"))
        assertTrue(fullScreen.getBooleanExtra("isIncoming", false))

        // Fires the reject action as a tap would. single() fails unless exactly one action carries
        // that title.
        shown.actions.single { it.title == "拒绝" }.actionIntent.send()
        waitUntil { nm.getNotification(roomId.hashCode()) == null }
        assertEquals(roomId, alice.await(bob.userID, "reject").roomID)
        // The rejected call leaves exactly one record. Its text is "[AUDIO]" with no duration, and
        // its sender is Alice, the caller.
        val record = awaitCallRecords(bob.userID, alice.account.userID).single()
        assertEquals("[AUDIO]", record.text)
        assertEquals(alice.account.userID, record.senderId)
        assertFalse(CallRingtone.isActive())
    }
}
