package com.example.bluechat.im

import android.content.Context

/**
 * Bookkeeping for the moments feed sync: the last successful sync per account and the moments
 * unread badge, both kept in SharedPreferences.
 */
object MomentsSyncManager {
    private const val PREFS = "moments_sync"

    fun updateLastSyncTime(context: Context, ownerUserId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last_sync_time_$ownerUserId", System.currentTimeMillis())
            .apply()
    }

    /** The feed is being looked at, so nothing is left unread. */
    fun clearMomentsBadge(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("unread_count", 0)
            .apply()
    }
}
