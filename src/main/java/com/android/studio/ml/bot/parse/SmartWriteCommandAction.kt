/*
 * Runs a block inside a write command on the Default dispatcher and returns its result to the
 * suspended caller. When the project is in dumb mode, the block is queued with smartInvokeLater to
 * run after indexing, and the coroutine suspends until that callback resumes it. Otherwise the
 * write command runs at once inside blockingContext.
 */
package com.android.studio.ml.bot.parse

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun <T> JvmCodeFixer.smartWriteCommandAction(
    project: Project,
    block: () -> T,
): T = withContext(Dispatchers.Default) {
    val dumbService = DumbService.getInstance(project)
    if (dumbService.isDumb) {
        // Defer the write command until indexing has finished.
        suspendCancellableCoroutine<T> { cont ->
            dumbService.smartInvokeLater(
                object : Runnable {
                    override fun run() {
                        // The queued write is skipped if the calling scope is no longer active by
                        // the time indexing ends.
                        if (this@withContext.isActive) {
                            // Wrapping the call in runCatching makes an exception thrown by the
                            // block get rethrown in the suspended caller, rather than in the
                            // callback.
                            cont.resumeWith(runCatching {
                                WriteCommandAction.runWriteCommandAction(
                                    project,
                                    Computable<T> { block() },
                                )
                            })
                        }
                    }
                }
            )
        }
    } else {
        // Wraps the blocking write-command call so it can run from inside this coroutine.
        blockingContext {
            WriteCommandAction.runWriteCommandAction(
                project,
                Computable<T> { block() },
            )
        }
    }
}
