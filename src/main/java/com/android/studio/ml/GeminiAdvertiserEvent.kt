package com.android.studio.ml

/** A usage event of the assistant's advertisement in the IDE. (No caller reports one yet; the metrics reporter logs it.) */
class GeminiAdvertiserEvent
