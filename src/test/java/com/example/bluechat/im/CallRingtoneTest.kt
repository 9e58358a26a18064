/*
 * Checks that the saved alert mode decides whether an incoming call plays sound, vibrates, or does
 * both, and that a hangup stops both. Bob is signed in for calls and the app is counted as in the
 * background. Alice then sends an invite and a hangup signal for each mode. After each signal the
 * test waits for CallRingtone to turn active or inactive, and only then reads the ringtone's real
 * MediaPlayer and the shadow vibrator.
 */
package com.example.bluechat.im

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.CallPeer
import com.example.bluechat.TestAccounts
import com.example.bluechat.dropChatDatabase
import com.example.bluechat.resetCallState
import com.example.bluechat.signInForCalls
import com.example.bluechat.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallRingtoneTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Closes and forgets the process-wide ChatDatabase, so this test opens a fresh one.
     */
    @Before
    fun before() = dropChatDatabase()

    @After
    fun after() = resetCallState()

    /**
     * Reads CallRingtone's private player field by reflection, so sound is judged by the
     * MediaPlayer itself and not by isActive. A null player counts as not playing.
     */
    private fun playing(): Boolean {
        val f = CallRingtone::class.java.getDeclaredField("player").apply { isAccessible = true }
        return (f.get(CallRingtone) as MediaPlayer?)?.isPlaying == true
    }

    @Test
    fun theChosenAlertModeIsWhatAnIncomingCallRings() {
        val ringtone = Uri.parse("android.resource://${app.packageName}/raw/notif_call")
        // The shadow MediaPlayer can only prepare a data source that has media info registered.
        // Here 3000 is the clip's duration in ms and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(3000, 0))
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        val alice = CallPeer(TestAccounts.create("Alice"))
        val bob = TestAccounts.create("Bob")
        signInForCalls(bob)
        BlueChatApplication.appInForeground = false

        // Each expected pair is (sound, vibration) and is compared with playing() to isVibrating.
        // For example, MODE_VIBRATE expects false to true.
        for ((mode, expected) in listOf(
            CallRingtone.MODE_SOUND to (true to false),
            CallRingtone.MODE_VIBRATE to (false to true),
            CallRingtone.MODE_BOTH to (true to true),
        )) {
            CallRingtone.setAlertMode(app, mode)
            // A new room per mode, so a signal left over from the previous round cannot match this
            // one.
            val roomId = "room-" + System.nanoTime()
            alice.send(bob.userID, VideoCallSignal(roomId, "invite", "audio", alice.account.userID))
            waitUntil { CallRingtone.isActive() }
            // The mode is passed as the assertion message, so a failure names the mode that rang
            // wrongly.
            assertEquals(mode, expected, playing() to vibrator.isVibrating)

            alice.send(bob.userID, VideoCallSignal(roomId, "hangup", "audio", alice.account.userID))
            waitUntil { !CallRingtone.isActive() }
            // After a hangup neither sound nor vibration may remain, whatever the mode was.
            assertEquals(mode, false to false, playing() to vibrator.isVibrating)
        }
    }
}
