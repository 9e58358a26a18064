/*
 * Adds an `x-app-token` header only when the configured token is non-blank; otherwise it returns
 * the builder untouched.
 */
package com.example.bluechat.service

import com.example.bluechat.Config
import okhttp3.Request

/**
 * HTTP 请求头辅助：在配置了 [Config.BLUECHAT_APP_TOKEN] 时添加 `x-app-token` 请求头。
 */
object BackendAuthHeaders {
    fun apply(builder: Request.Builder): Request.Builder {
        val token = Config.BLUECHAT_APP_TOKEN
        return if (token.isNotBlank()) {
            builder.addHeader("x-app-token", token)
        } else {
            builder
        }
    }
}
