/*
 * Function object building a new OkHttpClient on each call, with 10 s connect, 15 s read and 10 s
 * write timeouts.
 */
package com.example.bluechat.ui.call

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object CallHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
