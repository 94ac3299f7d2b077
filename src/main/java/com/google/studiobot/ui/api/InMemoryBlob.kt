package com.google.studiobot.ui.api

/** An attachment held in memory until a conversation makes a blob of it. */
class InMemoryBlob(val data: ByteArray, val mimeType: String)
