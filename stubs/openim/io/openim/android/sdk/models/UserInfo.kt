// Stand-in for the IM SDK's user models (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.models

/** ex: the app's JSON string {"rank":..,"region":..,"signature":..}. */
class UserInfo {
    var userID: String? = null
    var nickname: String? = null
    var faceURL: String? = null
    var ex: String? = null
    var createTime: Long = 0
}

/** setSelfInfo's request: a null field is left unchanged. */
class UserInfoReq {
    var userID: String? = null
    var nickname: String? = null
    var faceURL: String? = null
    var ex: String? = null
}
