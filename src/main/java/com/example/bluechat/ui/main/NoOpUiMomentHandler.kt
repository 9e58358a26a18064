/*
 * A moment callback whose invoke ignores its argument and does nothing.
 */
package com.example.bluechat.ui.main

object NoOpUiMomentHandler : (MomentsFragment.UiMoment) -> Unit {
    override fun invoke(it: MomentsFragment.UiMoment) {
    }

}
