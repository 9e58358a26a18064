/*
 * Builds a group's composite avatar: it fetches up to four member face URLs, renders them into a
 * PNG, stores the file path in preferences under path_<gid>, then passes the path, or null on
 * failure, to done.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.ui.main.ConversationListAdapter.Companion.buildGroupAvatarPng
import com.example.bluechat.ui.main.ConversationListAdapter.Companion.fetchGroupTopFaceUrlsBlocking
import com.example.bluechat.ui.main.ConversationListAdapter.Companion.generatingGroupAvatars

internal class GroupAvatarBackgroundTask(
 private val gid: String,
 private val done: (String?) -> Unit,
 private val appContext: android.content.Context,
 private val sizePx: Int,
 private val sp: android.content.SharedPreferences,
) : () -> Unit {
 override fun invoke() {
  try {
   val faceUrls = fetchGroupTopFaceUrlsBlocking(gid, 4) ?: emptyList()
   if (faceUrls.isEmpty()) {
    done(null)
    return
   }
   val outPath = buildGroupAvatarPng(appContext, gid, faceUrls, sizePx)
   if (outPath == null) {
    done(null)
    return
   }
   sp.edit().putString("path_$gid", outPath).apply()
   done(outPath)
  } finally {
   // Clears gid from generatingGroupAvatars on every exit; a thrown exception skips done entirely.
   generatingGroupAvatars.remove(gid)
  }
 }
}
