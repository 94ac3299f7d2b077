package com.android.studio.ml

/** A [ChatModelProvider] whose models are first party. */
interface FirstPartyChatModelProvider : ChatModelProvider
