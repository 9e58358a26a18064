package com.example.bluechat.ui.call

import livekit.org.webrtc.CameraEnumerator

/** Filter for picking front-facing camera in CallActivity. */
internal class FrontFacingMatcher(private val enumerator: CameraEnumerator) : (String) -> Boolean {
    /**
     * Any camera name the enumerator reports as front-facing matches.
     */
    override fun invoke(name: String): Boolean = enumerator.isFrontFacing(name)
}
