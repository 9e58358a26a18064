/*
 * Downloads an image over a blocking URL connection, decodes it and scales it to 192x192. Any
 * thrown failure or undecodable data returns null.
 */
package com.example.bluechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.URL

internal fun loadAvatarBitmapFromUrl(url: String): Bitmap? {
    return try {
        Log.d("BlueChatApp", "loadAvatarBitmapAsync: 开始加载 from $url")
        val connection = URL(url).openConnection()
        // Three-second connect and read limits bound how long the calling thread blocks.
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        connection.getInputStream().use { inputStream ->
            val bitmap = BitmapFactory.decodeStream(inputStream)
            if (bitmap != null) {
                // Scales with filtering to a fixed square and ignores the aspect ratio, so a
                // 400x200 image is distorted.
                val result = Bitmap.createScaledBitmap(bitmap, 192, 192, true)
                Log.d("BlueChatApp", "loadAvatarBitmapAsync: 头像加载成功, size=192x192")
                result
            } else {
                Log.w("BlueChatApp", "loadAvatarBitmapAsync: decodeStream returned null")
                null
            }
        }
    } catch (e: Throwable) {
        Log.e("BlueChatApp", "loadAvatarBitmapAsync: 头像加载失败 from $url", e)
        null
    }
}
