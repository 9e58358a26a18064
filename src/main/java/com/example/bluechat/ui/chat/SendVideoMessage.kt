/*
 * Builds an OpenIM video message from a ready file path and hands it to the activity's send
 * pipeline under a temporary id. Duration and snapshot path are read from shared Ref holders when
 * invoked, not when constructed. If creation fails, the temporary row is marked failed on the UI
 * thread through VideoMessageFailedAction. Otherwise sendOpenIMMessage takes over with the
 * recipient and group ids.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import io.openim.android.sdk.OpenIMClient
import java.io.File
import kotlin.jvm.internal.Ref

class SendVideoMessage(
    private val videoFile: File,
    private val durationSec: Ref.LongRef,
    private val snapshotPath: Ref.ObjectRef<String?>,
    private val activity: ChatActivity,
    private val tempId: String,
    private val recvId: String,
    private val groupId: String
) : (String) -> Unit {
    override fun invoke(sendPath: String) {
        // origSize is read from videoFile, which can differ from sendPath.
        Log.i("ChatActivity", "VIDEO sendVideoMessage: sendPath=$sendPath origSize=${videoFile.length()} durationSec=${durationSec.element} snapshotPath=${snapshotPath.element}")
        // runCatching maps any SDK exception to null, so a thrown error and a null result share
        // the failure path below.
        val real = runCatching {
            OpenIMClient.getInstance().messageManager
                .createVideoMessageFromFullPath(sendPath, "mp4", durationSec.element, snapshotPath.element ?: "")
        }.getOrNull()
        if (real == null) {
            Log.e("ChatActivity", "createVideoMessage failed for $sendPath")
            activity.safeRunOnUiThread(VideoMessageFailedAction(activity, tempId))
            return
        }
        // Only the first 12 characters of clientMsgID are logged.
        Log.i("ChatActivity", "VIDEO createVideoMessage OK: clientMsgID=${activity.getStringProperty(real, "clientMsgID")?.take(12)}")
        activity.sendOpenIMMessage(tempId, real, recvId, groupId)
    }
}
