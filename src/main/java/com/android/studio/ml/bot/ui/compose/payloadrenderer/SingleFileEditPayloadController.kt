/*
 * Declares what a single-file edit view needs from its controller: the tool step, nullable file
 * display info as a flow, and actions to show a before/after diff or jump to a line.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.PayloadController
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.StateFlow

interface SingleFileEditPayloadController: PayloadController {
    val step: ToolCallStep
    val fileInfoFlow: StateFlow<ToolFileInfo?>

    fun openInDiffView(file: VirtualFile, before: String, after: String)

    fun navigateToPath(startLine: Int)
}
