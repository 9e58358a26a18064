/*
 * Runs one voice or video call screen from ringing to hang-up, tying together call signaling, a
 * LiveKit room and the on-screen controls. onCreate reads the peer and room from the intent, or
 * makes a new room id when dialing. It registers the room with CallConcurrencyManager and
 * CallSignalBus, sends the invite for outgoing calls, arms a 60-second no-answer timer and fetches
 * the LiveKit URL and token in the background. Peer signals reach onSignal on the main thread. An
 * accept, received by the caller or tapped by the callee, leads to connectLiveKit, whose room work
 * runs in top-level functions that call back into the public members here. callTerminated is set
 * before any reject or hangup is sent, so each ending path acts once, and onDestroy undoes the
 * registrations and the audio mode.
 */
package com.example.bluechat.ui.call

import android.content.Context
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityCallBinding
import com.example.bluechat.im.CallConcurrencyManager
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.im.CallSignalBus
import com.example.bluechat.im.VideoCallSignal
import com.example.bluechat.im.VideoCallSignalingManager
import com.example.bluechat.notification.IncomingCallService
import com.example.bluechat.util.AvatarCache
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoTrack
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UserInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.Camera2Enumerator
import okhttp3.OkHttpClient

/**
 * 音视频通话页。
 * 拨出（isIncoming=false）：生成 roomID 并发 invite，等对方 accept 后进 LiveKit 房间；
 * 来电（isIncoming=true）：响铃界面，接听后发 accept 并进房间。
 * 超时未接通：拨出方发 hangup(reason=timeout)，来电方发 reject(reason=timeout)。
 */
class CallActivity : AppCompatActivity() {

    /**
     * Shape of the backend token reply; either field may be absent, and a blank token is treated
     * like no reply at all.
     */
    data class LiveKitTokenResponse(val token: String?, val url: String?)

    lateinit var binding: ActivityCallBinding
    /**
     * lazy with CallHttpClientFactory as the initializer builds one client for this screen on
     * first access and reuses it afterwards.
     */
    internal val httpClient: OkHttpClient by lazy(CallHttpClientFactory)

    /**
     * Assigned when connecting starts and cleared in onDestroy; the mute and camera buttons do
     * nothing while it is null.
     */
    var room: Room? = null
    var localVideoTrack: LocalVideoTrack? = null
    var remoteVideoTrack: VideoTrack? = null
    var cameraEnabled = false
    var micMuted = false
    /**
     * Null until the user taps the speaker button; until then every reader falls back to
     * !isAudioOnly, so video calls default to speaker on and voice calls to off.
     */
    var userSpeakerEnabled: Boolean? = null
    var isAudioOnly = false
    var isIncoming = false
    /**
     * Marked volatile so that writes from threads other than the main one are seen at once by the
     * others.
     */
    @Volatile var connected = false
    @Volatile var connecting = false
    var reconnectAttempts = 0
    val maxReconnectAttempts = 3
    @Volatile var callAnswered = false
    @Volatile var callTerminated = false
    var peerUserId = ""
    var roomId = ""
    var mediaType = MEDIA_VIDEO
    /**
     * Holds (url, token) from the lookup started in onCreate, or null when no user is logged in or
     * no token came back.
     */
    @Volatile var prewarmedUrlToken: Pair<String, String>? = null

    private var peerFaceURL = ""
    private var liveKitUrl = ""
    /**
     * elapsedRealtime at the moment the call was answered; 0 means not answered, which
     * getCallDurationSec reads as no duration.
     */
    private var answeredAtMs = 0L
    private var usingFrontCamera = true
    private val handler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { onCallTimeout() }
    private val durationRunnable = object : Runnable {
        override fun run() {
            // Redraws mm:ss each second, e.g. 125 s shows 02:05; past 99 minutes the minute field
            // grows beyond two digits.
            val sec = getCallDurationSec() ?: 0
            binding.tvCallDuration.text = String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60)
            CallConcurrencyManager.touch(roomId)
            // Reposts itself, so it keeps ticking until onDestroy removes every handler callback.
            handler.postDelayed(this, 1000L)
        }
    }
    /**
     * Signals may arrive on any thread, so they are moved to the main thread before onSignal
     * touches views or call state.
     */
    private val signalListener: (VideoCallSignal, String?) -> Unit = { signal, from ->
        runOnUiThread { onSignal(signal, from) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        isIncoming = intent.getBooleanExtra("isIncoming", false)
        peerUserId = intent.getStringExtra("peerUserID").orEmpty()
        // Any media type other than exactly audio, including a missing extra, gives a video call.
        mediaType = if (intent.getStringExtra("mediaType") == MEDIA_AUDIO) MEDIA_AUDIO else MEDIA_VIDEO
        isAudioOnly = mediaType == MEDIA_AUDIO
        // A blank avatar extra falls back to AvatarCache's entry for the peer, which may itself be
        // empty.
        peerFaceURL = intent.getStringExtra("peerFaceURL").orEmpty().ifBlank { AvatarCache.get(peerUserId).orEmpty() }
        liveKitUrl = intent.getStringExtra("liveKitUrl").orEmpty()
        // An incoming call must use the inviter's room id; an outgoing call makes its own.
        roomId = if (isIncoming) intent.getStringExtra("roomID").orEmpty() else VideoCallSignalingManager.newRoomId()
        // Without a peer or a room there is nothing to call; finishing here skips every
        // registration, and onDestroy's cleanup is guarded by the same two values.
        if (peerUserId.isBlank() || roomId.isBlank()) {
            finish()
            return
        }
        // The capacity check applies only to outgoing calls; setting callTerminated first keeps
        // onDestroy from calling endCall, so no hangup is sent for a call that was never placed.
        if (!isIncoming && !CallConcurrencyManager.canStartCall()) {
            Toast.makeText(this, "当前通话过多，请稍后再拨", Toast.LENGTH_SHORT).show()
            callTerminated = true
            finish()
            return
        }
        // The room is registered before signals are listened for, and onDestroy undoes all three.
        CallConcurrencyManager.onCallStarted(roomId)
        CallSignalBus.markRoomActive(roomId)
        CallSignalBus.addListener(signalListener)

        setupControls()
        showPeer(peerUserId)
        loadPeerInfo()
        binding.acceptContainer.visibility = if (isIncoming) View.VISIBLE else View.GONE
        binding.btnReject.text = if (isIncoming) "拒绝" else "取消"
        binding.tvStatus.text = when {
            !isIncoming -> "正在呼叫…"
            isAudioOnly -> "邀请你语音通话"
            else -> "邀请你视频通话"
        }
        updateCallControlStates()

        if (!isIncoming) {
            // The result only matters on failure while the call is still live; on success the
            // screen keeps waiting for the peer's accept or reject.
            VideoCallSignalingManager.sendInvite(peerUserId, roomId, mediaType) { ok, error ->
                if (!ok && !callTerminated) {
                    // The invite never went out: nothing to hang up, no record.
                    callTerminated = true
                    failAndFinish("呼叫失败: $error")
                }
            }
        }
        // The no-answer timer is armed for both directions; markCallAnswered cancels it.
        handler.postDelayed(timeoutRunnable, CALL_TIMEOUT_MS)
        // The token lookup starts while the call is still ringing, and its result lands in
        // prewarmedUrlToken.
        lifecycleScope.launch { prewarmedUrlToken = resolveLiveKitUrlAndToken() }
    }

    private fun setupControls() {
        binding.btnAccept.setOnClickListener { acceptCall() }
        binding.btnReject.setOnClickListener { endCall() }
        binding.btnHangup.setOnClickListener { endCall() }
        binding.btnMute.setOnClickListener {
            // The flag flips and the buttons redraw first, then the room change runs in a
            // coroutine with the room captured at tap time.
            val currentRoom = room ?: return@setOnClickListener
            micMuted = !micMuted
            updateCallControlStates()
            lifecycleScope.launch { toggleMicrophone(currentRoom) }
        }
        binding.btnSpeaker.setOnClickListener {
            // Flips the effective state: on a video call with no earlier tap, the default of on
            // becomes off.
            val on = !(userSpeakerEnabled ?: !isAudioOnly)
            userSpeakerEnabled = on
            applyAudioRouting(on)
            updateCallControlStates()
        }
        binding.btnCamera.setOnClickListener {
            val currentRoom = room ?: return@setOnClickListener
            val current = cameraEnabled
            cameraEnabled = !current
            updateCallControlStates()
            // Both the new state and the previous one are passed to the room helper.
            lifecycleScope.launch { applyCameraEnabled(currentRoom, !current, current) }
        }
        binding.btnSwitchCamera.setOnClickListener { switchCamera() }
        // The back arrows move the task to the background instead of finishing, so the call keeps
        // running.
        binding.ivBackWaiting.setOnClickListener { moveTaskToBack(true) }
        binding.ivBackConnected.setOnClickListener { moveTaskToBack(true) }
        binding.ivFullscreen.setOnClickListener {
            // Toggles the in-call action bar: it shows when it was hidden or gone, and hides
            // otherwise.
            val show = binding.inCallActions.visibility != View.VISIBLE
            binding.inCallActions.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun showPeer(name: String) {
        binding.tvName.text = name
        binding.tvTopName.text = name
        binding.tvConnectedName.text = name
        if (peerFaceURL.isNotBlank()) {
            // Both avatars load the same URL; with a blank URL the layout's own images stay.
            Glide.with(this).load(peerFaceURL).placeholder(R.drawable.ic_avatar_placeholder).into(binding.ivAvatar)
            Glide.with(this).load(peerFaceURL).placeholder(R.drawable.ic_avatar_placeholder).into(binding.ivInCallAvatar)
        }
    }

    private fun loadPeerInfo() {
        runCatching {
            // Errors are ignored and runCatching swallows exceptions, so the user id stays as the
            // shown name; the isDestroyed check keeps a late reply from touching a destroyed
            // screen.
            OpenIMClient.getInstance().userInfoManager.getUsersInfo(object : OnBase<List<UserInfo>> {
                override fun onError(code: Int, error: String?) = Unit
                override fun onSuccess(data: List<UserInfo>?) {
                    val nickname = data?.firstOrNull()?.nickname?.takeIf { it.isNotBlank() } ?: return
                    if (!isDestroyed) showPeer(nickname)
                }
            }, listOf(peerUserId))
        }
    }

    private fun onSignal(signal: VideoCallSignal, from: String?) {
        // Signals for another room, from anyone but the peer, or after the call ended are dropped,
        // which also drops repeats after the first reject or hangup.
        if (signal.roomID != roomId || from != peerUserId || callTerminated) return
        when (signal.action) {
            "accept" -> if (!isIncoming) {
                // Only the caller reacts to accept; the callee began connecting when it tapped
                // accept.
                binding.tvStatus.text = "连接中…"
                connectLiveKit()
            }
            "reject" -> {
                // An unknown or missing reason reads as a plain refusal.
                callTerminated = true
                val text = when (signal.reason) {
                    "busy" -> "对方忙线中"
                    "timeout" -> "对方无应答"
                    else -> "对方已拒绝"
                }
                binding.tvStatus.text = text
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                finish()
            }
            "hangup" -> {
                callTerminated = true
                // An answered call records its duration here too, in case the hangup came by REST
                // (which writes no record); the record is written once per room.
                if (callAnswered) {
                    VideoCallSignalingManager.sendHangup(peerUserId, roomId, mediaType, getCallDurationSec())
                }
                Toast.makeText(this, "通话已结束", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun acceptCall() {
        // Guards against double taps and against accepting after a reject, hangup or timeout.
        if (callTerminated || connecting || connected) return
        CallRingtone.stop()
        // The ringtone and the incoming-call notification stop before the accept signal goes out.
        IncomingCallService.dismiss(this, roomId)
        VideoCallSignalingManager.sendAccept(peerUserId, roomId, mediaType)
        binding.acceptContainer.visibility = View.GONE
        binding.btnReject.text = "挂断"
        binding.tvStatus.text = "连接中…"
        connectLiveKit()
    }

    /** Reject (incoming, not yet accepted), cancel (outgoing, not answered) or hang up. */
    private fun endCall() {
        if (callTerminated) return
        callTerminated = true
        // A reject is sent only while an incoming call is still ringing; every outgoing call, and
        // any call that started connecting or was answered, sends a hangup whose duration is null
        // if it was never answered.
        if (isIncoming && !connecting && !connected && !callAnswered) {
            VideoCallSignalingManager.sendReject(peerUserId, roomId, mediaType)
        } else {
            VideoCallSignalingManager.sendHangup(peerUserId, roomId, mediaType, getCallDurationSec())
        }
        finish()
    }

    private fun onCallTimeout() {
        // The timer is also removed once the call is answered, so this acts only on a call still
        // ringing after 60 seconds.
        if (callTerminated || callAnswered) return
        callTerminated = true
        if (isIncoming) {
            VideoCallSignalingManager.sendReject(peerUserId, roomId, mediaType, reason = "timeout")
        } else {
            // The caller's timeout hangup carries no duration.
            VideoCallSignalingManager.sendHangup(peerUserId, roomId, mediaType, null, reason = "timeout")
        }
        binding.tvStatus.text = "无人接听"
        Toast.makeText(this, "无人接听", Toast.LENGTH_SHORT).show()
        finish()
    }

    fun cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable)
    }

    /**
     * The callTerminated check keeps a second hangup from going out when another path already
     * ended the call; the screen finishes either way.
     */
    fun failAndFinish(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        if (!callTerminated) {
            callTerminated = true
            VideoCallSignalingManager.sendHangup(peerUserId, roomId, mediaType, getCallDurationSec())
        }
        finish()
    }

    // ───────────────────────── LiveKit ─────────────────────────

    fun connectLiveKit() {
        // A repeat call while connecting, connected or ended is ignored; the room is stored before
        // the coroutine starts, so disconnectRoom can reach it even mid-connect.
        if (connecting || connected || callTerminated) return
        connecting = true
        val newRoom = LiveKit.create(applicationContext)
        room = newRoom
        lifecycleScope.launch { connectLiveKit(this@CallActivity, newRoom) }
    }

    suspend fun observeLiveKitRoom(room: Room) {
        collectRoomEvents(this, room)
    }

    /** The incoming invite's URL if it is the configured one, else the token route's, else Config's. */
    suspend fun resolveLiveKitUrlAndToken(): Pair<String, String>? {
        // Without a logged-in user there is no identity to ask a token for, so null comes back
        // before any network call.
        val myUserId = OpenIMClient.getInstance().loginUserID?.takeIf { it.isNotBlank() } ?: return null
        val endpoint = Config.BLUECHAT_BACKEND_BASE_URL.trim().trimEnd('/') + "/api/livekit/token"
        val response = withContext(Dispatchers.IO) { fetchLiveKitToken(endpoint, roomId, myUserId, this@CallActivity) }
        val token = response?.token?.takeIf { it.isNotBlank() } ?: return null
        // A non-blank URL from the intent wins; otherwise the reply's URL is used, and
        // Config.LIVEKIT_URL when that is blank too.
        val url = liveKitUrl.ifBlank { response.url?.takeIf { it.isNotBlank() } ?: Config.LIVEKIT_URL }
        return url to token
    }

    fun disconnectRoom() {
        // The renderers are detached before the room disconnects, so neither view keeps a track
        // from the closed room.
        localVideoTrack?.removeRenderer(binding.localRenderer)
        remoteVideoTrack?.removeRenderer(binding.remoteRenderer)
        room?.disconnect()
    }

    fun markCallAnswered() {
        // Only the first call counts; the flag is set at once on the calling thread, while the UI
        // work is posted to the main thread.
        if (callAnswered) return
        callAnswered = true
        runOnUiThread {
            cancelTimeout()
            CallRingtone.stop()
            // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the
            // duration follows real elapsed time.
            answeredAtMs = SystemClock.elapsedRealtime()
            binding.tvInCallStatus.text = ""
            startDurationTimer()
        }
    }

    fun getCallDurationSec(): Int? {
        // Example: answered 90,500 ms ago gives 90; before an answer the result is null, so
        // hangups then carry no duration.
        if (!callAnswered || answeredAtMs == 0L) return null
        return ((SystemClock.elapsedRealtime() - answeredAtMs) / 1000L).toInt()
    }

    fun startDurationTimer() {
        // Removing first keeps a second start from running two tickers, which would update twice a
        // second.
        handler.removeCallbacks(durationRunnable)
        handler.post(durationRunnable)
    }

    fun attachRemoteVideo(track: VideoTrack) {
        runOnUiThread {
            // The previous remote track, if any, is unhooked from the view before the new one is
            // attached, so the view renders a single track.
            remoteVideoTrack?.removeRenderer(binding.remoteRenderer)
            remoteVideoTrack = track
            track.addRenderer(binding.remoteRenderer)
            updateVideoRenderers()
        }
    }

    fun activateRemoteAudio(track: RemoteAudioTrack, pub: RemoteTrackPublication?) {
        Log.i("CallActivity", "remote audio track=${track.sid} publication=${pub?.sid}")
        // Routing is applied again each time a remote audio track arrives, using the user's choice
        // if there is one, else the media-type default.
        runOnUiThread { applyAudioRouting(userSpeakerEnabled ?: !isAudioOnly) }
    }

    fun applyAudioRouting(speakerOn: Boolean) {
        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Communication mode is set before the speaker flag; onDestroy puts the mode back to
        // normal.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speakerOn
    }

    private fun switchCamera() {
        val track = localVideoTrack
        // Switching needs a live local track with the camera on.
        if (track == null || !cameraEnabled) return
        val enumerator = Camera2Enumerator(this)
        // Looks for the opposite facing from the one in use and takes the first matching device
        // name.
        val matcher: (String) -> Boolean =
            if (usingFrontCamera) BackFacingMatcher(enumerator) else FrontFacingMatcher(enumerator)
        val name = enumerator.deviceNames.firstOrNull(matcher)
        if (name == null) {
            Toast.makeText(this, "没有可切换的摄像头", Toast.LENGTH_SHORT).show()
            return
        }
        track.switchCamera(name)
        // The facing flag flips only after a switch request; when no camera faces the other way it
        // stays as it was.
        usingFrontCamera = !usingFrontCamera
    }

    // ───────────────────────── UI ─────────────────────────

    /** Leaves the ringing screen for the call stage (video stage, or the avatar for voice). */
    fun showVideoStage() {
        runOnUiThread {
            binding.waitingContainer.visibility = View.GONE
            binding.connectedContainer.visibility = View.VISIBLE
            // Voice calls show the avatar instead of video; video calls show the loading overlay
            // while remoteVideoTrack is still null.
            binding.ivInCallAvatar.visibility = if (isAudioOnly) View.VISIBLE else View.GONE
            binding.videoLoadingOverlay.visibility =
                if (!isAudioOnly && remoteVideoTrack == null) View.VISIBLE else View.GONE
            if (!callAnswered) binding.tvInCallStatus.text = "等待对方加入…"
            updateCallControlStates()
            updateVideoRenderers()
        }
    }

    fun updateCallControlStates() {
        runOnUiThread {
            // Active toggles are brand blue and inactive ones gray; the mute button gets a tint,
            // while the others get a flat background color.
            val on = ContextCompat.getColor(this, R.color.brand_blue)
            val off = ContextCompat.getColor(this, R.color.gray_500)
            binding.btnMute.backgroundTintList = ColorStateList.valueOf(if (micMuted) on else off)
            binding.tvMuteToggle.text = if (micMuted) "已静音" else "静音"
            val speakerOn = userSpeakerEnabled ?: !isAudioOnly
            binding.btnSpeaker.setBackgroundColor(if (speakerOn) on else off)
            binding.tvSpeakerToggle.text = if (speakerOn) "扬声器开" else "扬声器关"
            binding.btnCamera.setBackgroundColor(if (cameraEnabled) on else off)
            binding.tvCameraToggle.text = if (cameraEnabled) "摄像头开" else "摄像头关"
            // Camera controls are hidden for voice calls, and switching is disabled while the
            // camera is off.
            binding.btnCamera.visibility = if (isAudioOnly) View.GONE else View.VISIBLE
            binding.btnSwitchCamera.visibility = if (isAudioOnly) View.GONE else View.VISIBLE
            binding.btnSwitchCamera.isEnabled = cameraEnabled
        }
    }

    fun updateVideoRenderers() {
        runOnUiThread {
            val local = localVideoTrack
            // The local preview renders only while the camera is on; turning the camera off
            // detaches the renderer.
            if (local != null && cameraEnabled) local.addRenderer(binding.localRenderer)
            else local?.removeRenderer(binding.localRenderer)
            binding.localPreviewContainer.visibility =
                if (!isAudioOnly && cameraEnabled) View.VISIBLE else View.GONE
            binding.remoteRenderer.visibility =
                if (!isAudioOnly && remoteVideoTrack != null) View.VISIBLE else View.GONE
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back keeps the call going in the background; hanging up is done with the buttons.
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        // The timeout and duration ticks are removed first, so neither runs against a finishing
        // screen.
        handler.removeCallbacksAndMessages(null)
        CallSignalBus.removeListener(signalListener)
        // Skipped when onCreate returned early for a missing peer or room.
        if (roomId.isNotBlank() && peerUserId.isNotBlank()) {
            // A screen closed by the system, not by a button, still tells the peer the call is
            // over.
            if (!callTerminated) endCall()
            CallRingtone.stop()
            if (isIncoming) IncomingCallService.dismiss(this, roomId)
            disconnectRoom()
            room = null
            CallConcurrencyManager.onCallEnded(roomId)
            CallSignalBus.unmarkRoomActive(roomId)
            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.mode = AudioManager.MODE_NORMAL
        }
        super.onDestroy()
    }

    private companion object {
        const val MEDIA_VIDEO = "video"
        const val MEDIA_AUDIO = "audio"
        /**
         * Ring time after which onCallTimeout ends an unanswered call.
         */
        const val CALL_TIMEOUT_MS = 60_000L
    }
}
