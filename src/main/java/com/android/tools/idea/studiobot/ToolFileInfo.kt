package com.android.tools.idea.studiobot

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.intellij.openapi.vfs.VirtualFile

/** A file as a tool call shows it: the file, its icon and its display name. */
data class ToolFileInfo(val virtualFile: VirtualFile, val icon: KeyedIcon? = null, val displayName: String? = null)
