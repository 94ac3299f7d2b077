package com.android.studio.ml.aida.transform

import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.AIDA_TRANSFORM_SESSION_ID
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Tags the result with the transform session it belongs to. */
internal fun TransformResult.addSessionId(sessionId: String): TransformResult = also { putUserData(AIDA_TRANSFORM_SESSION_ID, sessionId) }

/** Shows the result in [editor]'s project as a diff to accept or reject. */
internal fun applyTransformResult(editor: Editor, botDiffLauncher: BotDiffLauncher, project: Project, result: TransformResult) =
  showIntegrateSession(editor, botDiffLauncher, project, result)
