/*
 * Backs a single-file edit view. On construction it resolves the payload's absolute path to a
 * virtual file in the background and, if one is found, publishes a display name and icon through
 * fileInfoFlow. Navigation and diff requests launch on the same scope and switch to the EDT for UI
 * work. onHidden cancels that scope, so later calls start no work.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal class SingleFileEditPayloadControllerImpl(
    internal val project: Project,
    override val step: ToolCallStep,
    private val payload: FileEditToolPayload<*>,
) : SingleFileEditPayloadController {
    /**
     * SupervisorJob keeps one failing launch, such as diff building, from cancelling the other
     * jobs.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _fileInfoFlow: MutableStateFlow<ToolFileInfo?> = MutableStateFlow(null)
    override val fileInfoFlow: StateFlow<ToolFileInfo?> = _fileInfoFlow.asStateFlow()

    init {
        coroutineScope.launch {
            // The file lookup runs on Dispatchers.Default. A path that resolves to no file leaves
            // fileInfoFlow at null for good.
            val virtualFile = payload.absolutePath.findVirtualFile()
            if (virtualFile != null) {
                _fileInfoFlow.value = createDisplayFileInfo(virtualFile)
            }
        }
    }

    private suspend fun createDisplayFileInfo(virtualFile: VirtualFile): ToolFileInfo {
        val artifactTitle = getArtifactTitleOrNull(payload.absolutePath)
        val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)

        // Fallback order is artifact title, then the factory's display name, then the payload's
        // display file name, then the last path segment. For example, /a/b/Main.kt ends as
        // Main.kt.
        val displayName = artifactTitle ?: fileInfo.displayName ?: payload.displayFileName ?: File(payload.absolutePath).name

        val fileIcon =
            if (isArtifact(payload.absolutePath)) {
                KeyedIcon(AllIconsKeys.Toolwindows.Documentation)
            } else {
                fileInfo.icon
            }

        return ToolFileInfo(fileInfo.virtualFile, fileIcon, displayName)
    }

    override fun navigateToPath(startLine: Int) {
        coroutineScope.launch(Dispatchers.EDT) {
            // This three-argument call resolves to the imported top-level navigateToPath, not to
            // this override, so it does not recurse.
            navigateToPath(project, payload.absolutePath, startLine)
        }
    }

    override fun openInDiffView(file: VirtualFile, before: String, after: String) {
        coroutineScope.launch(Dispatchers.Default) {
            // Both diff contents are built on Default, and only showDiff needs the EDT.
            val diffContentFactory = com.intellij.diff.DiffContentFactory.getInstance()
            val left = diffContentFactory.create(project, before, file)
            val right = diffContentFactory.create(project, after, file)
            val diffRequest =
                SimpleDiffRequest(
                    SmlBundle.message(
                        "sml.studiobot.timeline.agent.tool.singleFileEdit.diff.editorTitle",
                        file.name,
                        file.path
                    ),
                    left,
                    right,
                    SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diff.before"),
                    SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diff.after"),
                )

            // A child of the running coroutine, so cancelling the scope before this point also
            // drops the pending showDiff.
            launch(Dispatchers.EDT) {
                DiffManager.getInstance().showDiff(project, diffRequest)
            }
        }
    }

    override fun onHidden() {
        // Stops file resolution, navigation and diff jobs still in flight.
        coroutineScope.cancel()
    }
}
