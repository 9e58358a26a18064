package com.example.bluechat.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.bluechat.R
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.MomentsPostEntity
import io.openim.android.sdk.OpenIMClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCommentsForPost(
    context: Context,
    post: MomentsPostEntity,
    container: LinearLayout,
    resolveName: (String) -> String
) {
    val dao = ChatDatabase.get(context).momentsCommentDao()
    // A failed or absent SDK login ID becomes an empty trimmed owner ID, so the query still runs
    // instead of throwing.
    val ownerUserId = runCatching {
        OpenIMClient.getInstance().loginUserID
    }.getOrNull().orEmpty().trim()

    val items = dao.listByPost(ownerUserId, post.postId)

    // Only view changes run on the main thread; the DAO query above runs on the caller's
    // dispatcher.
    withContext(Dispatchers.Main) {
        // The rows of this load replace what the container holds, so a row bound again before an
        // earlier load ended shows each comment once. With no comments, the container is hidden.
        // A row since bound to another post (its tag names that post) keeps that post's comments.
        if (container.tag != post.postId) return@withContext
        container.removeAllViews()
        if (items.isEmpty()) {
            container.visibility = View.GONE
            return@withContext
        }

        container.visibility = View.VISIBLE

        items.forEach { item ->
            val commentView = LayoutInflater.from(container.context)
                .inflate(R.layout.item_moment_comment, container, false) as TextView

            val displayName = resolveName(item.userId)
            commentView.text = displayName + ": " + item.text

            container.addView(commentView)
        }
    }
}
