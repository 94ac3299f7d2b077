package com.android.studio.ml

/** A usage event of a notification the server pushed. (No caller reports one yet; the metrics reporter logs it.) */
class ServerPushNotificationEvent
