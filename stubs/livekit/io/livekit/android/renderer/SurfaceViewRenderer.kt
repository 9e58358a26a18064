// Stand-in for the LiveKit Android SDK's video view (see io/livekit/android/LiveKit.kt for why).
// A plain SurfaceView: no frames are ever drawn here.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SurfaceView(context, attrs)
