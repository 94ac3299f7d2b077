package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapStepStatus
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An extension function for [Modifier] that adds a standard hand cursor
 * on hover and makes the component clickable.
 *
 * @param onClick The callback to invoke when the element is clicked.
 */
internal fun Modifier.handClickable(onClick: () -> Unit): Modifier {
    return this
            // Change the cursor to a hand on hover
            .pointerHoverIcon(PointerIcon.Hand)
            // Handle the click action
            .clickable(onClick = onClick)
}

/**
 * Attempts to locate and open a project file. Handles absolute paths and paths relative to the project root.
 */
fun openFileInEditor(path: String, project: Project, scope: CoroutineScope) {
    if (path.isBlank()) return
    scope.launch(Dispatchers.IO) {
        // The lookup runs on the IO dispatcher. The path is tried as given first, and only a miss
        // falls back to the project root.
        var file = LocalFileSystem.getInstance().findFileByPath(path)
        if (file == null) {
            // Fallback: attempt to resolve the path relative to the project root
            file = ProjectUtil.guessProjectDir(project)?.findFileByRelativePath(path)
            if (file == null) return@launch // Give up cleanly if the file cannot be found
        }
        // A val copy lets the lambda below use a non-null file, since a captured var would not
        // smart-cast.
        val resolvedFile = file

        // Jump to the Main Thread (EDT) strictly to interact with the IDE UI
        withContext(Dispatchers.Main) {
            FileEditorManager.getInstance(project).openFile(resolvedFile, true)
        }
    }
}

fun formatDuration(duration: Duration): String {
    // Zero and negative durations both show as 0s.
    if (duration <= Duration.ZERO) return "0s"

    // Use established Kotlin time extension properties
    val hours = duration.inWholeHours
    // Hours use inWholeHours, so days fold into them, while minutes and seconds stay 0 to 59.
    // The components are read through toComponents (their own properties are internal to kotlin.time).
    val (minutes, seconds) = duration.toComponents { _, m, s, _ -> m to s }

    // For human-friendly UI formatting, milliseconds and nanoseconds are typically dropped
    // in favor of minutes and seconds.
    val mPadded = "%02d".format(minutes)
    val sPadded = "%02d".format(seconds)

    // Fractions of a second are dropped. For example, 3725s gives 1h 02m 05s, 125s gives 02m 05s
    // and 45s gives 45s.
    return when {
        hours > 0 -> "${hours}h ${mPadded}m ${sPadded}s"
        minutes > 0 -> "${mPadded}m ${sPadded}s"
        else -> "${seconds}s"
    }
}

/**
 * The when is exhaustive, so a new status fails to compile until it gets a label.
 */
internal val RoadmapStepStatus.label: String
    get() = when (this) {
        RoadmapStepStatus.COMPLETED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.completed")
        RoadmapStepStatus.RUNNING -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.in_progress")
        RoadmapStepStatus.WAITING_FOR_USER -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.action_required")
        RoadmapStepStatus.FAILED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.failed")
        RoadmapStepStatus.PAUSED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.paused")
        RoadmapStepStatus.PENDING -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.pending")
        RoadmapStepStatus.SKIPPED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.skipped")
    }
