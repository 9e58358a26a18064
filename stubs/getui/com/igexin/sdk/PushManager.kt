// Stand-in for the GeTui push SDK (com.igexin.sdk): its client talks to the vendor's push cloud,
// which is not reachable here and whose package is not served. A plain local stand-in: the
// client id is made on the device, and results reach the app's intent service as they would
// from the SDK (a started service). Only the members BlueChat calls.
package com.igexin.sdk

import android.content.Context
import android.content.Intent
import com.igexin.sdk.message.GTCmdMessage
import java.util.UUID

class PushManager private constructor() {
    @Volatile
    private var intentService: Class<out GTIntentService>? = null

    @Volatile
    private var clientId: String? = null

    /** The service that receives the client id and command results. */
    fun registerPushIntentService(context: Context, service: Class<out GTIntentService>) {
        intentService = service
    }

    /** Starts push: the install's client id (made once, then kept) goes to the intent service. */
    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cid = prefs.getString(KEY_CID, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(KEY_CID, it).apply()
        }
        clientId = cid
        deliver(context) { putExtra(GTIntentService.EXTRA_CLIENT_ID, cid) }
    }

    /** Binds [alias] to this client; false before [initialize]. The result arrives as a command message. */
    fun bindAlias(context: Context, alias: String, sn: String): Boolean {
        if (clientId == null || alias.isBlank()) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ALIAS, alias).apply()
        deliver(context) { putExtra(GTIntentService.EXTRA_COMMAND, GTCmdMessage(ACTION_BIND_ALIAS, sn, "0")) }
        return true
    }

    private fun deliver(context: Context, fill: Intent.() -> Unit) {
        val service = intentService ?: return
        context.startService(Intent(context, service).apply(fill))
    }

    companion object {
        const val ACTION_BIND_ALIAS = 1
        private const val PREFS = "getui_client"
        private const val KEY_CID = "cid"
        private const val KEY_ALIAS = "alias"
        private val instance = PushManager()

        @JvmStatic
        fun getInstance(): PushManager = instance
    }
}
