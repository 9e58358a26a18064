/*
 * Redraws every adapter row, but only while the fragment is added and bound.
 */
package com.example.bluechat.ui.main

suspend fun MomentsFragment.notifyAdapterIfAttached() {
    if (isAdded && _binding != null) {
        adapter.notifyDataSetChanged()
    }
}
