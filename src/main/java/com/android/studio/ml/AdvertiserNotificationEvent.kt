package com.android.studio.ml

/** A usage event of the assistant's advertising notification. (No caller reports one yet; the metrics reporter logs it.) */
class AdvertiserNotificationEvent
