package com.example.bluechat

import com.example.bluechat.service.AuthBackend
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Fresh users, registered and logged in through the app's AuthBackend against stubs/server. */
object TestAccounts {
    data class Account(val userID: String, val password: String, val nickname: String, val imToken: String)

    private val http = OkHttpClient()
    private val gson = Gson()

    fun create(nickname: String = "Tester"): Account {
        val id = "u" + UUID.randomUUID().toString().replace("-", "").take(11)
        val password = "pw${id.takeLast(6)}9"
        check(AuthBackend.register(id, password, nickname, "BLUECHAT").ok) { "register $id" }
        val login = AuthBackend.login(id, password)
        return Account(id, password, nickname, login.imToken ?: error("login $id: ${login.errMsg}"))
    }

    /** An IM REST call made as [account]'s own app would; returns the reply's data. */
    fun im(account: Account, path: String, body: Any): JsonObject {
        val request = Request.Builder().url(Config.API_URL + path)
            .header("token", account.imToken)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        val reply = http.newCall(request).execute().use { gson.fromJson(it.body!!.string(), JsonObject::class.java) }
        check(reply.get("errCode").asInt == 0) { "$path: $reply" }
        return reply.getAsJsonObject("data")
    }

    /** [a] asks [b] to be friends and [b] accepts, each through their own app's IM calls. */
    fun befriend(a: Account, b: Account) {
        im(a, "/friend/add_friend", mapOf("toUserID" to b.userID, "reqMsg" to "hi"))
        im(b, "/friend/add_friend_response", mapOf("fromUserID" to a.userID, "handleResult" to 1))
    }

    /** Logs the app's IM SDK (started by BlueChatApplication) in as [account]. */
    fun sdkLogin(account: Account) {
        var done: String? = null
        OpenIMClient.getInstance().login(object : OnBase<String> {
            override fun onError(code: Int, error: String?) { done = "error $code $error" }
            override fun onSuccess(data: String?) { done = "ok" }
        }, account.userID, account.imToken)
        waitUntil { done != null }
        check(done == "ok") { done!! }
    }
}
