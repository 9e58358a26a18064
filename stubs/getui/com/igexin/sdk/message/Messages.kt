// Stand-in for the GeTui push SDK's message types (see ../PushManager.kt for why). Only command
// results are ever made here (bindAlias); with no push cloud no pass-through or notification
// message arrives.
package com.igexin.sdk.message

import java.io.Serializable

/** The result of a command such as binding an alias: [code] "0" is success. */
class GTCmdMessage(val action: Int, val sn: String, val code: String) : Serializable

class GTTransmitMessage(val payloadId: String?) : Serializable

class GTNotificationMessage(val title: String?, val content: String?) : Serializable
