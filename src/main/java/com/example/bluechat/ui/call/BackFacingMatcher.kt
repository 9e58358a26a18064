package com.example.bluechat.ui.call

import livekit.org.webrtc.CameraEnumerator

/** Filter for picking back-facing camera in CallActivity. */
internal class BackFacingMatcher(private val enumerator: CameraEnumerator) : (String) -> Boolean {
    /**
     * Any camera name the enumerator reports as back-facing matches.
     */
    override fun invoke(name: String): Boolean = enumerator.isBackFacing(name)
}
