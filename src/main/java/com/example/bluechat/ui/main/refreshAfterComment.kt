/*
 * After a comment, reloads moments by handing off entirely to refreshMoments.
 */
package com.example.bluechat.ui.main

suspend fun MomentsFragment.refreshAfterComment() {
    refreshMoments()
}
