package com.example.bluechat.ui.main

import kotlin.jvm.internal.Ref

/**
 * Reloads contacts if tab 1 is showing, then sets the badge from count.
 */
internal fun ChatFragment.refreshFriendBadge(count: Ref.IntRef) {
    if (currentTabPosition == 1) {
        loadContactsList()
    }
    updateContactsTabBadge(count.element)
}
