/*
 * Function-typed callback that takes a success flag and a count; it does nothing on failure, and
 * its background reload is tied to the fragment's lifecycle.
 */
package com.example.bluechat.ui.main

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.example.bluechat.im.MomentsSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 动态刷新回调：同步成功后更新最后同步时间，数量大于 0 时从数据库重新加载列表
 */
private class RefreshMomentsCallback(
    private val appCtx: Context,
    private val ownerUserId: String,
    private val fragment: MomentsFragment
) : (Boolean, Int) -> Unit {
    override fun invoke(success: Boolean, absentCount: Int) {
        if (success) {
            MomentsSyncManager.updateLastSyncTime(appCtx, ownerUserId)
            if (absentCount > 0) {
                // The reload runs on the IO dispatcher inside the fragment's lifecycleScope, so it
                // is cancelled once that lifecycle is destroyed.
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    fragment.loadMomentsFromDatabase(appCtx, ownerUserId)
                }
            }
        }
    }
}
