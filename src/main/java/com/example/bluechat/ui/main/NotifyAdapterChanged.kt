/*
 * Extension that forces the moments list adapter to redraw every item.
 */
package com.example.bluechat.ui.main

/** 刷新动态列表适配器 */
private fun MomentsFragment.notifyAdapterChanged() {
    adapter.notifyDataSetChanged()
}
