// Stand-in for the IM SDK's start-up settings (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.models

/** apiAddr: the IM REST base (http://host:port); wsAddr: the push address (ws://host:port, polled over http). */
class InitConfig @JvmOverloads constructor(
    var apiAddr: String? = null,
    var wsAddr: String? = null,
    var dataDir: String? = null,
)
