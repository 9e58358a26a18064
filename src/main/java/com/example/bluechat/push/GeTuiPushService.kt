package com.example.bluechat.push

import com.igexin.sdk.PushService

/**
 * GeTui PushService。
 * 空声明，所有事件由 GeTuiIntentService 处理。
 */
class GeTuiPushService : PushService()
