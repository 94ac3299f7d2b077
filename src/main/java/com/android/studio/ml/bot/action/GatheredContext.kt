package com.android.studio.ml.bot.action

import com.intellij.openapi.vfs.VirtualFile

/** Code gathered around a selection to send with it: the text and the files it came from. */
data class GatheredContext(val contextText: String, val filesUsed: List<VirtualFile>)

/** No context: an empty text from no files. */
fun getEmptyContext(): GatheredContext = GatheredContext("", emptyList())
