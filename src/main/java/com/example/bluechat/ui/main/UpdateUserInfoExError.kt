/*
 * A callable that shows a short toast with the failure text on the fragment's context.
 */
package com.example.bluechat.ui.main

import android.widget.Toast

private class UpdateUserInfoExError(
    private val fragment: MeFragment,
    private val error: String?
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(fragment.requireContext(), "更新失败: $error", Toast.LENGTH_SHORT).show()
    }
}
