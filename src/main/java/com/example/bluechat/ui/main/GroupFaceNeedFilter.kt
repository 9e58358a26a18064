/*
 * Predicate keeping non-blank user IDs that have no face URL in faceByUserId yet.
 */
package com.example.bluechat.ui.main

internal class GroupFaceNeedFilter(
    private val faceByUserId: LinkedHashMap<String, String>,
) : (String) -> Boolean {
    override fun invoke(it: String) = it.isNotBlank() && it !in faceByUserId.keys
}
