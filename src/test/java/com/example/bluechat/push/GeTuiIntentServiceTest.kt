/*
 * Follows the push client id that the push SDK hands over as a started GeTuiIntentService. The id
 * must end up on the IM server as the user's token. In one test the user is logged in before the
 * service runs. In the other the id arrives while logged out and is sent only when the login
 * screen logs in. Each test runs the service by hand and polls the server's token endpoint until
 * it returns the id.
 */
package com.example.bluechat.push

import android.widget.EditText
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.ui.auth.LoginActivity
import com.example.bluechat.waitUntil
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeTuiIntentServiceTest {

    @Test
    fun thePushClientIdReachesTheServerForTheLoggedInUser() {
        val app = RuntimeEnvironment.getApplication()
        // The application's start asked the push SDK for a client id; it arrives as a started service.
        val delivery = shadowOf(app).nextStartedService
        // The first queued started service must be the push delivery, and the client id is read
        // from its extra.
        assertEquals(GeTuiIntentService::class.java.name, delivery.component?.className)
        val cid = delivery.getStringExtra("getui.client_id")!!

        val account = TestAccounts.create()
        TestAccounts.sdkLogin(account)
        // Runs the service only after the SDK login, so there is a logged-in user to bind the id
        // to.
        Robolectric.buildService(GeTuiIntentService::class.java, delivery).create().startCommand(0, 1)

        // Polls the IM server until the token it stores for this user equals the client id.
        waitUntil { TestAccounts.im(account, "/third/get_fcm_token", emptyMap<String, String>()).get("fcmToken")?.asString == cid }
        // The user is bound as the push alias as well.
        waitUntil { app.getSharedPreferences("getui_client", 0).getString("alias", null) == account.userID }
    }

    @Test
    fun aClientIdThatCameBeforeLoginIsRegisteredByTheLogin() {
        val app = RuntimeEnvironment.getApplication()
        var loggedOut = false
        // The callback sets the flag whether logout succeeds or fails; either way the SDK ends up
        // with nobody logged in.
        OpenIMClient.getInstance().logout(object : OnBase<String> {
            override fun onError(code: Int, error: String?) { loggedOut = true }
            override fun onSuccess(data: String?) { loggedOut = true }
        })
        waitUntil { loggedOut }
        val delivery = shadowOf(app).nextStartedService
        // Delivered with nobody logged in, so the id can only be held until a later login.
        Robolectric.buildService(GeTuiIntentService::class.java, delivery).create().startCommand(0, 1)
        val cid = delivery.getStringExtra("getui.client_id")!!

        val account = TestAccounts.create()
        // Logs in through the screen's own fields and button, which is the path that must send the
        // held id.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(account.userID)
        login.findViewById<EditText>(R.id.etPassword).setText(account.password)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        waitUntil { TestAccounts.im(account, "/third/get_fcm_token", emptyMap<String, String>()).get("fcmToken")?.asString == cid }
    }
}
