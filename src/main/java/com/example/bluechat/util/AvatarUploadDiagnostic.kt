/*
 * Gathers avatar-upload readiness checks into a mutable DiagnosticResult and can also run a
 * throwaway test upload. runDiagnostics reads the OpenIM login user ID, a saved token and a cached
 * avatar path from SharedPreferences, and the Config URLs. It then lists token-named SDK methods
 * and, only when a token exists, passes that token to OpenIMServerChecker. Only login, token and
 * API URL format decide canUpload. testUpload writes a small file to the cache directory and hands
 * it to FileUploadManager, trying the sync uploader before the simple one.
 */
package com.example.bluechat.util

import android.content.Context
import android.util.Log
import com.example.bluechat.Config
import io.openim.android.sdk.OpenIMClient
import java.io.File

/**
 * Diagnostic tool for debugging avatar upload issues
 */
object AvatarUploadDiagnostic {

    private const val TAG = "AvatarUploadDiag"

    /**
     * runDiagnostics fills this step by step, so a step that throws or is skipped leaves its field
     * at the default shown here, such as an empty method list or a null serverCheckResult.
     */
    data class DiagnosticResult(
        var userId: String? = null,
        var isLoggedIn: Boolean = false,
        var hasToken: Boolean = false,
        var tokenPreview: String? = null,
        var apiUrl: String = "",
        var chatApiUrl: String = "",
        var objectStorageUrl: String = "",
        var hasValidApiUrl: Boolean = false,
        var cachedAvatarPath: String? = null,
        var hasCachedAvatar: Boolean = false,
        var availableTokenMethods: List<String> = emptyList(),
        var serverCheckResult: OpenIMServerChecker.ServerCheckResult? = null,
        var canUpload: Boolean = false
    ) {
        /**
         * The server section appears only when serverCheckResult is non-null, and trimEnd drops
         * the newline left by the last appendLine. With no token the line reads "(N/A...)",
         * because the dots are added regardless.
         */
        fun toLogString(): String = buildString {
            appendLine("Avatar Upload Diagnostic Result:")
            appendLine("- User ID: $userId")
            appendLine("- Logged In: $isLoggedIn")
            appendLine("- Has Token: $hasToken (${tokenPreview ?: "N/A"}...)")
            appendLine("- API URL: $apiUrl")
            appendLine("- Chat API URL: $chatApiUrl")
            appendLine("- Object Storage URL: $objectStorageUrl")
            appendLine("- Valid API Config: $hasValidApiUrl")
            appendLine("- Cached Avatar: ${cachedAvatarPath ?: "None"}")
            appendLine("- Available Token Methods: $availableTokenMethods")
            serverCheckResult?.let { check ->
                appendLine()
                appendLine("Server Check:")
                appendLine("- API Reachable: ${check.apiReachable}")
                appendLine("- Chat API Reachable: ${check.chatApiReachable}")
                appendLine("- Working Object Storage Endpoints: ${check.availableObjectEndpoints.size}")
                if (check.availableObjectEndpoints.isNotEmpty()) {
                    // Puts each endpoint on its own indented line, so [a, b] prints as "  a" and
                    // then "  b".
                    appendLine("  ${check.availableObjectEndpoints.joinToString("\n  ")}")
                }
                appendLine("- Recommendation: ${check.recommendedSolution}")
            }
            appendLine()
            appendLine("CAN UPLOAD: $canUpload")
        }.trimEnd()
    }

    /**
     * Run comprehensive diagnostics
     */
    fun runDiagnostics(context: Context): DiagnosticResult {
        Log.i(TAG, "=== Starting Avatar Upload Diagnostics ===")
        
        val result = DiagnosticResult()
        
        // 1. Check user authentication
        result.userId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull()?.trim()
        // runCatching turns an SDK failure into a null ID, and trim makes a whitespace-only ID
        // count as blank. Either case marks the user as not logged in.
        result.isLoggedIn = !result.userId.isNullOrBlank()
        Log.i(TAG, "1. User Login: ${if (result.isLoggedIn) "OK (${result.userId})" else "FAILED (not logged in)"}")
        
        // 2. Check token
        val prefs = context.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("im_token", null)
        result.hasToken = !token.isNullOrBlank()
        // Keeps at most the first 20 characters, so a shorter token is stored whole.
        result.tokenPreview = token?.take(20)
        Log.i(TAG, "2. Token: ${if (result.hasToken) "OK (${result.tokenPreview}...)" else "FAILED (no token saved)"}")
        
        // 3. Check API configuration
        result.apiUrl = Config.API_URL
        result.chatApiUrl = Config.CHAT_API_URL
        result.objectStorageUrl = Config.OBJECT_STORAGE_URL
        result.hasValidApiUrl = Config.API_URL.isNotBlank() && Config.API_URL.contains("://")
        
        Log.i(TAG, "3. API URLs:")
        Log.i(TAG, "   - API_URL: ${result.apiUrl}")
        Log.i(TAG, "   - CHAT_API_URL: ${result.chatApiUrl}")
        Log.i(TAG, "   - OBJECT_STORAGE_URL: ${result.objectStorageUrl}")
        Log.i(TAG, "   - Valid: ${if (result.hasValidApiUrl) "OK" else "FAILED"}")
        
        // 4. Check cached avatar
        val profilePrefs = context.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        // The preference key is "avatar_path_" followed by the user ID. With no user ID the lookup
        // is skipped and the path stays null.
        result.cachedAvatarPath = result.userId?.takeIf { it.isNotBlank() }
            ?.let { profilePrefs.getString("avatar_path_$it", null) }
        result.hasCachedAvatar = !result.cachedAvatarPath.isNullOrBlank()
        Log.i(TAG, "4. Cached Avatar: ${if (result.hasCachedAvatar) "OK (${result.cachedAvatarPath})" else "NONE"}")
        
        // 5. Check OpenIM SDK token methods (informational only)
        try {
            val sdk = OpenIMClient.getInstance()
            // Uses reflection over the client's public methods, including inherited ones. It keeps
            // the names of zero-parameter methods whose lowercased name contains "token". None of
            // them is invoked, and the list has no effect on canUpload.
            result.availableTokenMethods = sdk.javaClass.methods
                .filter { it.name.lowercase().contains("token") && it.parameterCount == 0 }
                .map { it.name }
            Log.i(TAG, "5. Available Token Methods: ${result.availableTokenMethods}")
        } catch (e: Exception) {
            Log.e(TAG, "5. Failed to check token methods", e)
        }
        
        // 6. Check OpenIM server configuration
        if (!token.isNullOrBlank()) {
            Log.i(TAG, "6. Checking OpenIM server configuration...")
            try {
                val serverCheck = OpenIMServerChecker.checkServer(token)
                result.serverCheckResult = serverCheck
                Log.i(TAG, "   Server check completed")
                Log.i(TAG, "   Recommendation: ${serverCheck.recommendedSolution}")
            } catch (e: Exception) {
                Log.e(TAG, "6. Server check failed", e)
            }
        }
        
        // 7. Overall assessment
        result.canUpload = result.isLoggedIn && result.hasToken && result.hasValidApiUrl
        // The verdict is computed just above from login, token and URL format only. A failed or
        // unreachable server check and a missing cached avatar still allow "CAN UPLOAD".
        Log.i(TAG, "=== Diagnostic Result: ${if (result.canUpload) "CAN UPLOAD" else "CANNOT UPLOAD"} ===")
        
        return result
    }
    
    /**
     * Test upload functionality with a small test file
     */
    fun testUpload(context: Context): TestUploadResult {
        Log.i(TAG, "=== Starting Test Upload ===")
        
        val result = TestUploadResult()
        try {
            // Create a small test file
            val testFile = File(context.cacheDir, "test_avatar_${System.currentTimeMillis()}.txt")
            // The file name carries the current time in milliseconds, so runs in different
            // milliseconds write distinct files in the app cache directory.
            testFile.writeText("Test avatar upload")
            
            Log.i(TAG, "Created test file: ${testFile.absolutePath}, size: ${testFile.length()} bytes")
            
            // Try synchronous uploader first
            val uploaded = FileUploadManager.uploadFileSync(context, testFile, "text/plain")
                ?: FileUploadManager.uploadFileSimple(context, testFile, "text/plain")
            
            // The simple uploader is tried only when uploadFileSync returns null. A blank string
            // from the sync uploader is therefore not retried, and it still counts as a failure
            // here.
            result.success = !uploaded.isNullOrBlank()
            result.uploadedUrl = uploaded
            result.message = if (result.success) {
                "Upload successful: $uploaded"
            } else {
                "Upload failed - check logs for details"
            }
            
            Log.i(TAG, result.message)
            
            // Clean up
            testFile.delete()
        } catch (e: Exception) {
            // Reached when file writing or an uploader throws. The exception is kept in error, and
            // uploadedUrl stays null if the throw came before it was assigned.
            result.success = false
            result.message = "Upload exception: ${e.message}"
            result.error = e
            Log.e(TAG, "Test upload failed", e)
        }
        
        Log.i(TAG, "=== Test Upload Complete ===")
        return result
    }
    
    /**
     * testUpload returns this in every case, and error is non-null only when an exception was
     * caught.
     */
    data class TestUploadResult(
        var success: Boolean = false,
        var uploadedUrl: String? = null,
        var message: String = "",
        var error: Throwable? = null
    )
}
