/*
 * Holds compile-time constants: HTTP and WebSocket endpoints on the loopback address, each on its
 * own port, plus an app token and a storage access key pair.
 */
package com.example.bluechat

/**
 * 服务器地址与密钥。默认指向本机的 stubs/server（README）。
 */
object Config {
    const val API_URL = "http://127.0.0.1:10002"
    const val CHAT_API_URL = "http://127.0.0.1:10008"
    const val WS_URL = "ws://127.0.0.1:10001"
    const val OBJECT_STORAGE_URL = "http://127.0.0.1:9000"
    const val LIVEKIT_URL = "ws://127.0.0.1:7880"
    const val BLUECHAT_BACKEND_BASE_URL = "http://127.0.0.1:18080"
    const val BLUECHAT_APP_TOKEN = "bluechat-local-app-token"
    const val MINIO_ACCESS_KEY = "bluechat-local-access"
    const val MINIO_SECRET_KEY = "bluechat-local-secret"
}
