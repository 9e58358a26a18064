// Stand-in for the LiveKit Android SDK (io.livekit.android): the served package loads an
// Android-native WebRTC library that cannot run on the JVM, and its audioswitch dependency is not
// served. No media here: a room is membership on stubs/server (area livekit), tracks are
// placeholders. Only the members BlueChat's call code uses.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A new, unconnected room; one per connect. */
    @Suppress("UNUSED_PARAMETER")
    fun create(appContext: Context): Room = Room()
}
