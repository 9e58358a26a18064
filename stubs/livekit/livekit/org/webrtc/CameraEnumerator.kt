// Stand-in for the camera listing of the WebRTC build the LiveKit Android SDK ships (see
// io/livekit/android/LiveKit.kt for why): the names and facing of the device's cameras.
package livekit.org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
}

/** The cameras Android's camera2 service reports (none on a host with no camera). */
class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String>
        get() = manager.cameraIdList

    override fun isFrontFacing(deviceName: String): Boolean =
        facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT

    override fun isBackFacing(deviceName: String): Boolean =
        facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK

    private fun facing(deviceName: String): Int? =
        runCatching { manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) }.getOrNull()
}
