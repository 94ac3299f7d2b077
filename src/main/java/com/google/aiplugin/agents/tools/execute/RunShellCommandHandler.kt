/*
 * Runs one agent-requested shell command and turns the outcome into a tool Response, recording
 * progress in the step's RunShellCommandPayload along the way. run seeds the payload and maps
 * failures and cancellation to statuses. tryRun does the work in order: validation, permission,
 * saving editor documents, a file snapshot, building argv with createProcessArgs, optional sandbox
 * wrapping, then starting the process. drainStream feeds output into a capped buffer and a
 * PtyRelay that a terminal view can read, and a PID file written by the shell yields leftover
 * background processes. isCancelledRef is shared by the cancellation handler, the stored
 * cancelAction and the final status choice.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.utils.resolveWorkDir
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.io.awaitExit
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.VisibleForTesting

/**
 * One instance handles one call: isCancelledRef is only ever set to true and never reset, so a
 * reused instance would report every later run as interrupted.
 */
class RunShellCommandHandler(
  val context: ToolContext,
  val args: RunShellCommandArgs,
) : ToolHandler {
  /**
   * Set by run's cancellation handler and by cancelAction, which may run on other threads. It is
   * read right after the process starts and again when choosing Interrupted or Finished.
   */
  private val isCancelledRef = java.util.concurrent.atomic.AtomicBoolean(false)

  /**
   * The payload must be seeded here first, because every later step casts step.payload to
   * RunShellCommandPayload. Responses other than OK and TOOL_EXECUTION_INTERRUPTED mark the step
   * Failed; a timeout (ERROR_OCCURRED) and a user rejection (ERR_USER_REJECTED_PROPOSAL) both end
   * as Failed.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(
      RunShellCommandPayload(
        args = args,
        status = Status.Unknown,
        startTimeMillis = java.time.Instant.now().toEpochMilli(),
      ),
    )

    try {
      val response = tryRun(step)
      step.setResponse(response)
      if (
        response.executionStatus != ToolExecutionStatus.OK &&
          response.executionStatus != ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED
      ) {
        step.updatePayload((step.payload as RunShellCommandPayload).copy(status = Status.Failed))
      }
    } catch (e: java.util.concurrent.CancellationException) {
      // cancelAction is null until the process has started; once set, invoking it destroys the
      // process. Only Waiting becomes Interrupted, so a status already set by tryRun stays, and
      // the exception is rethrown so coroutine cancellation still propagates.
      isCancelledRef.set(true)
      val payload = step.payload as RunShellCommandPayload
      payload.cancelAction?.invoke()
      val currentStatus = payload.status
      if (currentStatus == Status.Waiting) {
        step.updatePayload(payload.copy(status = Status.Interrupted))
      }
      throw e
    } catch (e: Exception) {
      val payload = step.payload as RunShellCommandPayload
      val currentStatus = payload.status
      // A status past Waiting was set by tryRun and is kept; only the earlier states are turned
      // into Failed.
      if (currentStatus == Status.Waiting || currentStatus == Status.Unknown) {
        step.updatePayload(payload.copy(status = Status.Failed))
      }
      step.setResponse(
        Response.error(
          "Failed to execute command: ${e.message}",
          ToolExecutionStatus.ERROR_OCCURRED,
        ),
      )
    }
  }

  /**
   * Each early exit returns an error Response rather than throwing: a blank command, a bad
   * directory, a rejection, an unsupported shell or a timeout. A normal run returns a
   * pretty-printed JSON RunShellCommandResult.
   */
  private suspend fun tryRun(step: MutableToolCallStep): Response {
    val cli = args.command
    // A command of only spaces such as "   " counts as blank and is reported as a malformed call.
    if (cli.isBlank()) {
      val errorMessage = "Error: \"commandLine\" parameter cannot be empty"
      return Response.error(errorMessage, ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    }

    val dirArg = args.directory
    val workDirFile =
      context.project.resolveWorkDir(dirArg)
    // A null resolved directory skips the existence check and leaves workDir null, so no directory
    // is set on the process builder.
    val workDir = workDirFile?.path
    if (workDirFile != null && (!workDirFile.exists() || !workDirFile.isDirectory)) {
      return Response.error(
        "Working directory '$workDir' does not exist or is not a directory",
        ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    val shellDialect = com.google.studiobot.agentsdk.permissions.ShellDialect.fromName(args.shell)
    val sandboxSettings =
      com.google.studiobot.agentsdk.sandbox.ShellSandboxSettings.getInstance()
    val useSandbox = sandboxSettings.useSandbox

    // bypassSandbox is read from this same request object later, after approval, to decide whether
    // to sandbox.
    val permissionRequest =
      com.google.studiobot.agentsdk.permissions.SharedPermissions.EXECUTE_PERMISSION.request(
        args.command,
        shellDialect,
        workDirFile,
        description = args.description,
      )

    val permissionApproved = context.isPermissionApproved(step, permissionRequest)

    // A rejection is recorded in the payload before returning, so run then marks the step Failed.
    if (!permissionApproved) {
      step.updatePayload(
        (step.payload as RunShellCommandPayload)
          .copy(_approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected),
      )
      return Response.error(
        "User did not approve running that command",
        ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    // The payload is read again here instead of reusing an earlier copy, so permission entries
    // recorded during the approval check are seen. The rationale is kept only when the last
    // decision is Approved.
    val payload = step.payload as RunShellCommandPayload
    val result = payload.permissions.lastOrNull()
    val decision = result?.decision
    val approvalStatus = decision.toApprovalStatus()
    step.updatePayload(
      payload.copy(
        approvalRationale = (decision as? com.google.studiobot.agentsdk.permissions.PermissionDecision.Approved)?.rationale,
        _approvalStatus = approvalStatus,
      ),
    )

    val bypassSandbox = permissionRequest.bypassSandbox

    // Pending PSI changes are committed and all documents saved on the EDT before the command
    // starts, so the command reads what the editor shows rather than stale files on disk.
    withContext(Dispatchers.EDT) {
      val psiDocumentManager = PsiDocumentManager.getInstance(context.project)
      psiDocumentManager.commitAllDocuments()
      FileDocumentManager.getInstance().saveAllDocuments()
    }

    val tracker = context.documentTracker
    // Taken before the command runs so refreshChangedFiles can compare against it afterwards, both
    // after a timeout and after a normal exit.
    val snapshot = withContext(Dispatchers.IO) { tracker.takeModificationSnapshot() }

    if (!args.interactive) {}

    // Commands always run in a pseudo-terminal.
    val usePty = true


    // Waiting is the only status that run's cancellation handler turns into Interrupted.
    step.updatePayload((step.payload as RunShellCommandPayload).copy(status = Status.Waiting))

    // Null on Windows, which also switches off the PID-capturing wrapper in createProcessArgs.
    val tempFile = withContext(Dispatchers.IO) { createPidFile(useSandbox) }

    // A timeout of zero or less means no limit: 0 becomes Long.MAX_VALUE. Interactive runs ignore
    // the timeout entirely.
    val timeout = if (args.timeoutMillis <= 0) Long.MAX_VALUE else args.timeoutMillis

    try {
      // Sandboxed runs pass false for resolveShellPath, so the shell is named bare instead of
      // being looked up under /bin or /usr/bin.
      val sandboxed = useSandbox && !bypassSandbox
      step.updatePayload((step.payload as RunShellCommandPayload).copy(ranInSandbox = sandboxed))

      val (baseArguments, response) =
        createProcessArgs(cli, tempFile, usePty, !sandboxed)
      // A non-null response means the shell is unsupported; the outer finally still deletes the
      // PID file.
      if (response != null) return response

      // The PID file and the session storage root are listed so the sandboxed shell may still
      // write them.
      val permittedFiles = listOfNotNull(tempFile, context.sessionStorage.root.toFile())
      val arguments =
        if (sandboxed) {
          com.google.studiobot.agentsdk.sandbox.ShellSandboxType.wrapCommand(
            baseArguments,
            workDirFile,
            permittedFiles,
            context.project.basePath?.let { java.io.File(it) },
            context.permissionChecker,
            usePty = usePty,
          )
        } else {
          baseArguments
        }
      val process =
        withContext(Dispatchers.IO) {
          if (usePty) {
            PtyProcessBuilder(arguments).setDirectory(workDir).start()
          } else {
            ProcessBuilder(*arguments).directory(workDir?.let { File(it) }).start()
          }
        }

      // Covers a cancellation that arrived while the process was being started, before
      // cancelAction was stored in the payload.
      if (isCancelledRef.get()) {
        process.destroy()
      }
      // The shell's PID serves as the group id and is filtered out of the background PID list; -1
      // is reported as "(none)".
      val processGroupId = (process as? com.pty4j.PtyProcess)?.pid() ?: process.pid()

      var stdout = ""
      var stderr = ""

      val exitCode: Int? =
        try {
          // A scope is used so the reader jobs are children of this block and are cancelled and
          // awaited with it.
          coroutineScope {
            val baseConnector = createTtyConnector(process, args.interactive)
            val ptyRecorder = PtyRelay(baseConnector)

            // Stored in the payload so run's cancellation handler can stop a running process; it
            // also sets the flag that turns the final status into Interrupted.
            val cancelAction = {
              isCancelledRef.set(true)
              process.destroy()
              Unit
            }

            step.updatePayload(
              (step.payload as RunShellCommandPayload).copy(
                ttyConnector = ptyRecorder,
                cancelAction = cancelAction,
              ),
            )

            val stdoutClean = StringBuilder()
            val stderrClean = StringBuilder()

            val stdoutJob =
              launch(Dispatchers.IO) {
                // coroutineContext.job here is the launched reader's own job, so cancelling
                // stdoutJob ends the read loop at its next check.
                drainStream(process.inputStream, stdoutClean, ptyRecorder, coroutineContext.job)
              }

            // A PTY merges stderr into stdout, so only plain processes need a second reader.
            val stderrJob =
              if (process !is com.pty4j.PtyProcess) {
                launch(Dispatchers.IO) {
                  drainStream(process.errorStream, stderrClean, ptyRecorder, coroutineContext.job)
                }
              } else {
                null
              }

            try {
              val exitCodeVal =
                if (args.interactive) {
                  process.awaitExit()
                } else {
                  withTimeoutOrNull(timeout.toDuration(DurationUnit.MILLISECONDS)) { process.awaitExit() }
                }

              // A null value is kept as the result, which is how the code after this block
              // recognises a timeout.
              if (exitCodeVal == null) {
                withContext(Dispatchers.IO) { process.destroyForcibly() }
              }
              // After exit, readers get at most 500 ms to take the remaining output; the buffers
              // are then read as they stand.
              withTimeoutOrNull(500.toDuration(DurationUnit.MILLISECONDS)) {
                stdoutJob.join()
                stderrJob?.join()
              }

              stdout = stdoutClean.toString()
              stderr = stderrClean.toString()
              exitCodeVal
            } finally {
              // Runs even when cancelled, so the readers stop and closing the relay queues its end
              // marker, letting a terminal reading it see end of stream.
              withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
                stdoutJob.cancel()
                stderrJob?.cancel()
                ptyRecorder.close()
              }
            }
          }
        } finally {
          // Catches paths where the block exits early, such as cancellation, while the process is
          // still alive.
          if (process.isAlive) {
            withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
              process.destroyForcibly()
            }
          }
        }

      if (exitCode == null) {
        // The timeout is shown in whole seconds when it divides evenly: 30000 ms gives "30" and
        // 1500 ms gives "1.5", as in "Command timed out after 30 seconds."
        val seconds = args.timeoutMillis / 1000.0
        val secondsFormatted =
          if (seconds == seconds.toInt().toDouble()) {
            seconds.toInt().toString()
          } else {
            seconds.toString()
          }
        val timeoutMsg =
          if (args.timeoutMillis > 0) {
            "timed out after $secondsFormatted seconds."
          } else {
            "timed out."
          }
        // Files are refreshed even on timeout, since a killed command may already have changed
        // them.
        withContext(Dispatchers.IO) {
          tracker.refreshChangedFiles(context.project, snapshot)
        }
        return Response.error(
          "Command $timeoutMsg",
          com.google.studiobot.datamodel.tools.ToolExecutionStatus.ERROR_OCCURRED,
        )
      }

      withContext(Dispatchers.IO) {
        tracker.refreshChangedFiles(context.project, snapshot)
      }

      // Reading also deletes the PID file; the outer finally deletes it again if it still exists.
      val backgroundPids = withContext(Dispatchers.IO) { getBackgroundPids(tempFile, processGroupId) }

      // A cancelled run reports Interrupted even when an exit code was obtained.
      val isStopped = isCancelledRef.get()
      val statusValue = if (isStopped) Status.Interrupted else Status.Finished

      step.updatePayload((step.payload as RunShellCommandPayload).copy(status = statusValue))

      // Uses the same default as createProcessArgs, so the shell checked here matches the one that
      // ran.
      val shellArg = args.shell.ifBlank {
        if (SystemInfo.isWindows) "powershell" else "bash"
      }
      val isPosixShell = listOf("bash", "sh").contains(shellArg.lowercase())
      val finalExitCode: Int?
      var signal: Int? = null

      // POSIX shells report death by signal N as exit code 128 + N.
      if (isPosixShell && exitCode >= 129 && exitCode <= 255) {
        finalExitCode = null
        signal = exitCode - 128
      } else {
        finalExitCode = exitCode
      }

      val formattedExitCode = formatExitStatus(finalExitCode, signal)
      val exitCodeInfo = (step.payload as RunShellCommandPayload).calculateExitCodeInfo(formattedExitCode)

      // Clean up ANSI and strip carriage returns for a readable model observation
      val cleanStdout = if (usePty) stdout.collapseCarriageReturns().stripAnsi() else stdout
      val stdoutFormatted = cleanStdout.trim().truncateMiddle().ifBlank { "(empty)" }

      val stderrFormatted =
        if (usePty) {
          "(captured in stdout)"
        } else {
          stderr.trim().truncateMiddle().ifBlank { "(empty)" }
        }

      // The hint sees the raw stdout and stderr, not the cleaned and truncated text.
      val hint =
        createHint(cli, args.shell, sandboxed, finalExitCode, signal, stdout, stderr)

      // The directory is reported as given, or as "(root)" when none was given and the project has
      // a base path, otherwise as "(unknown)".
      val finalDir =
        if (dirArg.isNotBlank()) {
          dirArg
        } else if (context.project.basePath != null) {
          "(root)"
        } else "(unknown)"

      // Missing values are written as "(none)" rather than omitted, so every field is present in
      // the JSON.
      val results =
        RunShellCommandResult(
          command = cli,
          directory = finalDir,
          stdout = stdoutFormatted,
          stderr = stderrFormatted,
          error = "(none)",
          exitCode = finalExitCode?.toString() ?: "(none)",
          signal = signal?.toString() ?: "(none)",
          backgroundPids =
            when {
              backgroundPids.isNullOrEmpty() -> "(none)"
              else -> backgroundPids.joinToString(", ")
            },
          processGroupPgid = if (processGroupId != -1L) processGroupId.toString() else "(none)",
          sandboxed = sandboxed,
          hint = hint,
        )
      val json = GsonBuilder().setPrettyPrinting().create().toJson(results)

      // The formatted exit code and the cleaned output are stored in the payload for display
      // alongside the JSON response.
      step.updatePayload(
        (step.payload as RunShellCommandPayload).copy(
          exitCode = formattedExitCode,
          exitCodeInfo = exitCodeInfo,
          output = stdoutFormatted,
        ),
      )

      // An interrupted run returns TOOL_EXECUTION_INTERRUPTED, which run does not turn into
      // Failed.
      return if (statusValue == Status.Finished) {
        Response.success(json)
      } else {
        Response.error(json, ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)
      }
    } finally {
      // NonCancellable so a cancelled run still removes the PID file.
      withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
        tempFile?.delete()
      }
    }
  }

  /**
   * Reads blocking chunks of up to 1024 chars decoded as UTF-8 until end of stream or until job is
   * no longer active. The flag is checked only between reads, so a blocked read ends only when
   * data arrives or the stream closes.
   */
  private fun drainStream(
    inputStream: java.io.InputStream,
    cleanOutput: StringBuilder,
    relay: PtyRelay,
    job: kotlinx.coroutines.Job,
  ) {
    val reader = java.io.InputStreamReader(inputStream, Charsets.UTF_8)
    val buf = CharArray(1024)
    try {
      while (job.isActive) {
        val n = reader.read(buf)
        // read returns -1 at end of stream.
        if (n <= 0) break
        // The copy is needed because buf is reused on the next read while the relay keeps the
        // array in its queue.
        val arr = buf.copyOfRange(0, n)

        // Keep at most about 1 MiB of output for the result.
        if (cleanOutput.length < 1024 * 1024) {
          // Whole chunks are appended while below the cap, so the text can pass 1 MiB by up to
          // 1023 chars. For example, at 1,048,000 chars a full 1024-char chunk gives 1,049,024,
          // the marker is appended once, and later chunks skip the buffer but still reach the
          // relay.
          cleanOutput.appendRange(buf, 0, n)
          if (cleanOutput.length >= 1024 * 1024) {
            cleanOutput.append("\n... output truncated due to size limits ...\n")
          }
        }
        relay.receive(arr)
      }
    } catch (e: java.io.IOException) {
    }
  }

  /**
   * Returns the argv with a null response, or an empty array with an error response for an
   * unsupported shell. The command is trimmed, non-interactive runs get stdin redirected and
   * pagers disabled, POSIX runs with a PID file are wrapped to record leftover children, and then
   * an argv is built for the platform.
   */
  internal suspend fun createProcessArgs(
    cli: String,
    tempFile: java.io.File?,
    usePty: Boolean,
    resolveShellPath: Boolean = true,
  ): Pair<Array<String>, Response?> {
    val command = cli.trim()
    val shellArg =
      args.shell.ifBlank {
        if (com.intellij.openapi.util.SystemInfo.isWindows) "powershell" else "bash"
      }
    // Non-interactive commands read stdin from the null device, so a prompt gets end of input
    // instead of waiting. PowerShell gets no redirect.
    val redirect =
      if (!args.interactive) {
        when (shellArg.lowercase()) {
          "powershell" -> ""
          "cmd" -> " < NUL"
          else -> " < /dev/null"
        }
      } else {
        ""
      }

    // Only for non-interactive runs off Windows. \b limits the git settings to the separate word,
    // so "git log" matches and "digit" does not.
    val envPrefix =
      if (!args.interactive && !com.intellij.openapi.util.SystemInfo.isWindows) {
        val gitSettings =
          if (command.contains(Regex("\\bgit\\b", RegexOption.IGNORE_CASE))) {
            " export GIT_PAGER=cat; export GIT_EDITOR=true;"
          } else {
            ""
          }
        "export PAGER=cat;$gitSettings "
      } else {
        ""
      }

    // On POSIX, the PIDs of children still running after the command are written to the temp file.
    val commandToExecute =
      if (tempFile != null && !com.intellij.openapi.util.SystemInfo.isWindows) {
        // The braces group the command and the newline before } ends its last line, so the closing
        // brace stays separate from the command text. Afterwards $? is saved, pgrep lists the
        // shell's children ($$) or its process group in interactive mode, grep -v -w removes the
        // shell's own PID, the list goes to the file and the shell exits with the saved code.
        val pgrepCmd = if (args.interactive) "pgrep -g 0" else "pgrep -P ${'$'}$"
        // Single-quotes the path and turns each embedded quote into '\'' so the shell reads it as
        // one word: /tmp/a'b becomes '/tmp/a'\''b'.
        val pidFilePath = "'" + tempFile.absolutePath.replace("'", "'\\''") + "'"
        "$envPrefix{ $command\n }$redirect; __code=${'$'}?; $pgrepCmd | grep -v -w \$$ > $pidFilePath 2>&1; exit \$__code"
      } else {
        "$envPrefix$command$redirect"
      }

    // The Windows shell name is matched case-insensitively. PowerShell's -EncodedCommand takes
    // Base64 of UTF-16LE text, which passes the command without quoting it; -NonInteractive is
    // added only without a PTY.
    if (com.intellij.openapi.util.SystemInfo.isWindows) {
      when (shellArg.lowercase()) {
        "powershell" -> {
          val list = mutableListOf("powershell.exe")
          if (!usePty) {
            list.add("-NonInteractive")
          }
          val bytes = commandToExecute.toByteArray(Charsets.UTF_16LE)
          val encoded = java.util.Base64.getEncoder().encodeToString(bytes)
          list.add("-EncodedCommand")
          list.add(encoded)
          return list.toTypedArray() to null
        }
        "cmd" -> {
          return arrayOf("cmd.exe", "/c", commandToExecute) to null
        }
        else -> {
          return emptyArray<String>() to
            Response.error(
              "Shell '$shellArg' is not supported on Windows",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
        }
      }
    }

    // Off Windows the name is matched exactly, so "Bash" is rejected while "bash" is accepted.
    when (shellArg) {
      "sh",
      "zsh",
      "bash" -> {}
      else ->
        return emptyArray<String>() to
          Response.error(
            "Shell '$shellArg' is not supported",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
    }

    // The first executable of /bin and /usr/bin is used; if neither exists, the bare name is left
    // for the process launcher to find.
    val shellPath: String =
      if (resolveShellPath) {
        val paths = listOf("/bin/$shellArg", "/usr/bin/$shellArg")
        paths.find { withContext(Dispatchers.IO) { java.io.File(it).canExecute() } } ?: shellArg
      } else {
        shellArg
      }

    val list = mutableListOf(shellPath)
    // bash and zsh start as login shells (-l) so the user's login profile is loaded; sh gets only
    // -c.
    if (shellArg == "bash" || shellArg == "zsh") {
      list.add("-l")
    }
    list.add("-c")
    list.add(commandToExecute)

    return list.toTypedArray() to null
  }

  /**
   * Returns null when the file is missing or unreadable. Blank or non-numeric lines, the shell's
   * own PID and 0 are dropped: lines "4312", "" and "4313" with a group id of 4300 give [4312,
   * 4313]. The file is deleted in every case.
   */
  private fun getBackgroundPids(tempFile: java.io.File?, processGroupId: Long): List<Long>? {
    if (tempFile == null || !tempFile.exists()) return null
    return try {
      tempFile.readLines().mapNotNull {
        val pid = it.trim().toLongOrNull()
        if (pid == null || pid == processGroupId || pid == 0L) null else pid
      }
    } catch (e: Exception) {
      null
    } finally {
      tempFile.delete()
    }
  }

  private fun createPidFile(useSandbox: Boolean): java.io.File? {
    // Returns null on Windows. A sandboxed run prefers the project's .idea directory, then the
    // project root, and falls back to the system temp directory if creating the file there fails.
    if (SystemInfo.isWindows) return null
    return if (useSandbox) {
      // Sandboxed commands may only write inside the project, so prefer a directory there.
      val dir =
        context.project.basePath?.let {
          val idea = java.io.File(it, ".idea")
          if (idea.exists() && idea.isDirectory) idea else java.io.File(it)
        }
      try {
        java.io.File.createTempFile("shell_pids", ".tmp", dir)
      } catch (e: java.io.IOException) {
        java.io.File.createTempFile("shell_pids", ".tmp")
      }
    } else {
      java.io.File.createTempFile("shell_pids", ".tmp")
    }
  }

  /**
   * Connects a terminal view to the process. Reads always return -1 and ready is always false,
   * because output reaches the view through PtyRelay instead. Writes reach the process's stdin
   * only in interactive mode, strings are sent as UTF-8, close destroys the process, and resize
   * has effect only for a PtyProcess.
   */
  private fun createTtyConnector(process: Process, interactive: Boolean): TtyConnector {
    return object : TtyConnector {
      // Output is drained separately and replayed through PtyRelay.
      override fun read(buf: CharArray, offset: Int, length: Int): Int = -1

      override fun write(bytes: ByteArray) {
        if (interactive) {
          process.outputStream.write(bytes)
          process.outputStream.flush()
        }
      }

      override fun write(string: String) {
        write(string.toByteArray(Charsets.UTF_8))
      }

      override fun isConnected(): Boolean = process.isAlive

      override fun waitFor(): Int = process.waitFor()

      override fun ready(): Boolean = false

      override fun getName(): String = "Shell"

      override fun close() {
        process.destroy()
      }

      override fun resize(termSize: TermSize) {
        (process as? PtyProcess)?.winSize = WinSize(termSize.columns, termSize.rows)
      }
    }
  }

  /** Hands output chunks collected from the process to a terminal view through a bounded queue. */
  private class PtyRelay(private val delegate: com.jediterm.terminal.TtyConnector) : com.jediterm.terminal.TtyConnector {
    /**
     * Holds at most 1000 chunks; receive waits up to 100 ms for space.
     */
    private val queue = java.util.concurrent.LinkedBlockingQueue<CharArray>(1000)
    /**
     * The end marker is recognised by identity (===), so only this exact instance ends the stream.
     * drainStream never sends an empty chunk, since it stops when a read returns zero or less.
     */
    private val poisonPill = charArrayOf()
    /**
     * Holds the rest of a chunk when the caller's buffer was smaller than it; pendingOffset is the
     * next char to copy.
     */
    private var pendingChunk: CharArray? = null
    private var pendingOffset = 0
    /**
     * Volatile because close runs on a different thread from receive and the terminal's reads.
     */
    @Volatile private var closed = false

    /**
     * Chunks arriving after close are ignored. On interrupt, the thread's interrupt flag is
     * restored instead of being cleared.
     */
    fun receive(chars: CharArray) {
      if (closed) return
      try {
        if (!queue.offer(chars, 100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        }
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }

    /**
     * Stays connected after the process ends for as long as unread data remains, either a pending
     * chunk or a queue head that is not the end marker, so the reader can drain all output.
     */
    override fun isConnected(): Boolean {
      if (!closed && delegate.isConnected()) return true
      if (pendingChunk != null) return true
      val head = queue.peek()
      return head != null && head !== poisonPill
    }

    /**
     * Blocks on the queue only when nothing is pending. A 1024-char chunk read with len 300
     * returns 300, 300, 300 and then 124 over four calls before the next chunk is taken.
     */
    override fun read(buf: CharArray, offset: Int, len: Int): Int {
      var chunk = pendingChunk
      if (chunk == null) {
        chunk =
          try {
            queue.take()
          } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return -1
          }

        // Put the end marker back so that later reads also see the end.
        if (chunk === poisonPill) {
          queue.offer(poisonPill)
          return -1
        }
        pendingChunk = chunk
        pendingOffset = 0
      }

      val available = chunk.size - pendingOffset
      val toCopy = Math.min(available, len)
      System.arraycopy(chunk, pendingOffset, buf, offset, toCopy)
      pendingOffset += toCopy

      if (pendingOffset >= chunk.size) {
        pendingChunk = null
      }
      return toCopy
    }

    override fun resize(termSize: com.jediterm.core.util.TermSize) {
      delegate.resize(termSize)
    }

    override fun ready(): Boolean = queue.isNotEmpty() || pendingChunk != null

    /**
     * The marker goes at the tail, so chunks already queued are still read first. When the queue
     * is full, the oldest chunks are dropped until the marker fits, so close never blocks.
     */
    override fun close() {
      closed = true
      while (!queue.offer(poisonPill)) {
        queue.poll()
      }
    }

    // --- Pass-through methods for delegation ---
    @Deprecated("Deprecated in Java")
    override fun resize(termWinSize: java.awt.Dimension) {
      delegate.resize(termWinSize)
    }

    @Deprecated("Deprecated in Java")
    override fun resize(termWinSize: java.awt.Dimension?, pixelSize: java.awt.Dimension?) {
      delegate.resize(termWinSize, pixelSize)
    }

    override fun getName(): String = delegate.name

    @Deprecated("Deprecated in Java")
    override fun init(q: com.jediterm.terminal.Questioner?): Boolean = delegate.init(q)

    /**
     * Writes go to the base connector, which passes them to the process only in interactive mode.
     */
    override fun write(bytes: ByteArray) {
      delegate.write(bytes)
    }

    override fun write(text: String) {
      delegate.write(text)
    }

    override fun waitFor(): Int = delegate.waitFor()
  }

  companion object {
    /**
     * The sandbox note takes priority: it applies when a sandboxed run has a non-zero exit code, a
     * signal, or known sandbox error text in either stream. For example, stderr containing "Could
     * not resolve host:" after exit 0 still gets the note. Otherwise a reminder lists built-in
     * tools for the commands used, and null is returned when there are none.
     */
    @VisibleForTesting
    internal fun createHint(
      command: String,
      shell: String,
      useSandbox: Boolean,
      finalExitCode: Int?,
      signal: Int?,
      stdout: String,
      stderr: String,
    ): String? {
      fun containsSandboxError(output: String): Boolean =
        output.contains("Could not resolve host:") || output.contains(": Operation not permitted")

      return if (
        useSandbox &&
          (finalExitCode != null && finalExitCode != 0 ||
            signal != null ||
            containsSandboxError(stdout) ||
            containsSandboxError(stderr))
      ) {
        "NOTE: This command ran under a sandbox which may have denied file or network access, so it's possible that the command failed or operated differently due to that!"
      } else {
        val suggestions = findBuiltinTools(command, shell)
        if (suggestions.isNotEmpty()) {
          "REMINDER: You are strongly encouraged to use built-in tools instead of shell commands for these types of operations whenever possible; " +
            suggestions.joinToString(", ") { (cmdName, tools) ->
              "prefer ${tools.joinToString(" or ") { "`$it`" }} over `run_shell_command(\"$cmdName ...\")`"
            }
        } else null
      }
    }

    /**
     * Each parsed part is tokenized and its first token after skipAssignments, lowercased, picks
     * the suggestions. Parts with no tokens, or with no token left after that index, are skipped.
     * The result keeps first-seen order without duplicates.
     */
    @VisibleForTesting
    internal fun findBuiltinTools(command: String, shell: String): List<Pair<String, List<String>>> {
      val shellDialect = com.google.studiobot.agentsdk.permissions.ShellDialect.fromName(shell)
      val parts = com.google.studiobot.agentsdk.permissions.ShellCommandParser.parse(command, shellDialect)
      val result = mutableListOf<Pair<String, List<String>>>()

      for (part in parts) {
        val tokens = com.google.studiobot.agentsdk.permissions.ShellCommandParser.tokenize(part, shellDialect)
        if (tokens.isEmpty()) continue

        val firstIdx = com.google.studiobot.agentsdk.permissions.ShellCommandParser.skipAssignments(tokens, shellDialect)
        if (firstIdx >= tokens.size) continue
        val binary = tokens[firstIdx].lowercase()

        when (binary) {
          "sed" -> {
            // Flags are matched as whole tokens, so "-i" triggers the editing tools but "-i.bak"
            // or "-ni" do not. Without -i or -n, sed adds nothing.
            if (tokens.contains("-i")) {
              result.add(binary to listOf("multi_replace_file_content", "replace_file_content", "write_file"))
            } else if (tokens.contains("-n")) {
              result.add(binary to listOf("read_file"))
            }
          }
          "perl" -> {
            if (tokens.contains("-i")) {
              result.add(binary to listOf("multi_replace_file_content", "replace_file_content", "write_file"))
            }
          }
          "awk" -> {
            result.add(binary to listOf("multi_replace_file_content", "replace_file_content", "write_file"))
          }
          "find" -> {
            result.add(binary to listOf("find_files", "code_search"))
          }
          "grep" -> {
            result.add(binary to listOf("find_declaration", "find_usages", "grep"))
          }
          "ls", "dir" -> {
            result.add(binary to listOf("list_files"))
          }
          "cat", "head", "tail" -> {
            result.add(binary to listOf("read_file"))
          }
          "cp", "touch" -> {
            result.add(binary to listOf("write_file"))
          }
          "gradle", "./gradlew", "gradlew" -> {
            if (tokens.contains("sync")) {
              result.add(binary to listOf("gradle_sync"))
            } else {
              result.add(binary to listOf("gradle_build"))
            }
          }
          "adb" -> {
            // Only the token right after adb is checked: "adb pull x" matches, but "adb -s X pull
            // x" does not, since "-s" follows adb.
            val subIdx = firstIdx + 1
            if (subIdx < tokens.size) {
              val s = tokens[subIdx]
              if (s == "pull") {
                result.add("adb pull" to listOf("adb_pull"))
              } else if (s == "shell" && subIdx + 1 < tokens.size && tokens[subIdx + 1] == "input") {
                result.add("adb shell input" to listOf("adb_shell_input"))
              }
            }
          }
        }

        // Also check if the part contains '>' or '>>' for write_file suggestion
        if (part.contains(">") || part.contains(">>")) {
          if (binary == "printf" || binary == "echo" || binary == "cat") {
            result.add(binary to listOf("write_file"))
          }
        }
      }
      // Removes equal pairs, so "ls; ls" yields a single ls entry.
      return result.distinct()
    }
  }
}
