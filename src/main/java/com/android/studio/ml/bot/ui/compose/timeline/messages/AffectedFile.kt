package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** A file that a plan step changed, as listed under the step. */
data class AffectedFile(val path: Path, val virtualFile: VirtualFile?, val title: String, val icon: KeyedIcon?)
