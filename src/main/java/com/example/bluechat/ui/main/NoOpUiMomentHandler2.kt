package com.example.bluechat.ui.main

/**
 * Same do-nothing behaviour as NoOpUiMomentHandler, but a separate object.
 */
object NoOpUiMomentHandler2 : (MomentsFragment.UiMoment) -> Unit {
    override fun invoke(it: MomentsFragment.UiMoment) {
    }
}
