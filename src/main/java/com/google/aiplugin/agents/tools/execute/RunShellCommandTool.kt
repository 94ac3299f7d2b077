/*
 * Helpers for an agent tool that runs shell commands, plus the tool class that exposes it. A
 * permission decision is mapped to an approval status before a command runs. After it runs, the
 * output can be cut down, have backspaces and carriage returns applied, and have escape sequences
 * removed, and the exit code or signal is turned into a label. calculateExitCodeInfo reads the
 * command text to decide whether a non-zero exit is a real failure. RunShellCommandTool creates a
 * separate handler for each call, which does the actual work.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.ShellCommandParser
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.annotations.VisibleForTesting

private const val TOOL_NAME = "run_shell_command"

const val STUDIO_AGENT_ENV_VAR = "ANDROID_STUDIO_AGENT"

private const val ESC = '\u001b'

private const val BEL = '\u0007'

const val INCLUDE_COMMAND_IN_OUTPUT = false

/**
 * Timeout of 600,000 ms (ten minutes); it is a var rather than a const so tests can shorten it.
 */
@VisibleForTesting
var defaultTimeoutMillis: Long = 600_000L

const val ALWAYS_USE_PTY = true

/**
 * EMPTY_OUTPUT and CAPTURED_IN_STDOUT are placeholder texts; isSpecialValue recognises both so
 * they are not treated as real output.
 */
const val EMPTY_OUTPUT = "(empty)"

const val CAPTURED_IN_STDOUT = "(captured in stdout)"

/**
 * 1024 * 1024 = 1,048,576.
 */
const val MAX_OUTPUT_SIZE = 1024 * 1024

const val OFFER_WITH_TIMEOUT = true

/**
 * A null decision is handled like Ask, so a missing decision always leads to a permission request
 * rather than running the command.
 */
internal fun PermissionDecision?.toApprovalStatus(): UserApprovalProvider.ApprovalStatus =
    when (this) {
        is PermissionDecision.Approved -> {
            // An approval counts as automatic if its flag is set or its rationale contains the
            // marker phrase; the == true check makes a null rationale count as not automatic.
            if (automatic || rationale?.contains("Automatically approved") == true) {
                UserApprovalProvider.ApprovalStatus.AutoApproved
            } else {
                UserApprovalProvider.ApprovalStatus.ManuallyApproved
            }
        }
        is PermissionDecision.Denied, is PermissionDecision.LockedByAdministrator ->
            UserApprovalProvider.ApprovalStatus.Rejected
        is PermissionDecision.Ask, null -> UserApprovalProvider.ApprovalStatus.AskForPermission()
    }

/**
 * Keeps the first prefixLength and last suffixLength characters with a marker between them. With
 * the defaults the marker is 26 characters, so strings of up to 61,466 characters are returned
 * unchanged, and a 70,000-character string becomes 10,240 + 26 + 51,200 = 61,466 characters.
 */
fun String.truncateMiddle(
    prefixLength: Int = 10 * 1024,
    suffixLength: Int = 50 * 1024,
): String {
    val msg = "\n... output truncated ...\n"
    // The marker's length is part of the limit, so truncation only happens when it actually makes
    // the string shorter.
    if (length <= prefixLength + suffixLength + msg.length) {
        return this
    }
    return substring(0, prefixLength) + msg + substring(length - suffixLength, length)
}

/** Applies backspaces and keeps only the last non-empty carriage-return segment of each line. */
fun String.collapseCarriageReturns(): String {
    // If there is no \r or \b, the same instance is returned without any splitting.
    return if (!contains('\r') && !contains('\b')) {
        this
    } else {
        // Each line is processed on its own, and backspaces are applied before the line is split
        // on carriage returns.
        split('\n').joinToString("\n") { line ->
            var s = line
            if ('\b' in s) {
                val sb = StringBuilder()
                for (c in s) {
                    if (c == '\b') {
                        // A backspace at the start of a line, or after everything has already been
                        // erased, is simply dropped.
                        if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
                    } else {
                        sb.append(c)
                    }
                }
                s = sb.toString()
            }
            if ('\r' in s) {
                val parts = s.split('\r')
                if (parts.size > 1) {
                    // Progress output such as "10%\r50%\r100%" becomes "100%". For "abc\r" the
                    // trailing empty segment is skipped and "abc" is kept. If every segment is
                    // empty, the result is empty.
                    parts.lastOrNull { it.isNotEmpty() } ?: parts.last()
                } else s
            } else s
        }
    }
}

/**
 * Text with no ESC character is returned untouched and skips both regex passes.
 */
fun String.stripAnsi(): String {
    if (!contains(ESC)) return this
    return replace("".toRegex(), "")
        .replace("".toRegex(), "")
}

/**
 * An exit code takes priority over a signal, and the result is null only when both are null. On
 * Windows, codes outside -1..255 get a name for a few known values, for example -1073741819 gives
 * "Access violation (0xC0000005)"; any other code falls back to the uppercase unsigned hex of the
 * code.
 */
fun formatExitStatus(exitCode: Int?, signal: Int?, isWindows: Boolean = SystemInfo.isWindows): String? {
    return when {
        exitCode != null -> {
            if (isWindows && (exitCode < -1 || exitCode > 255)) {
                val hex = when (exitCode) {
                    -1073741819 -> "Access violation (0xC0000005)"
                    -1073741510 -> ""
                    -1073741571 -> "Stack overflow (0xC00000FD)"
                    1073807366 -> ""
                    -1073740791 -> "Stack buffer overrun (0xC0000409)"
                    else -> "" + Integer.toHexString(exitCode).uppercase()
                }
                hex
            } else {
                exitCode.toString()
            }
        }
        // Signal numbers without an entry, such as 7 or 10, come out as "Signal 7" or "Signal 10".
        signal != null -> when (signal) {
            1 -> "SIGHUP"
            2 -> "SIGINT"
            3 -> "SIGQUIT"
            4 -> "SIGILL"
            5 -> "SIGTRAP"
            6 -> "SIGABRT"
            8 -> "SIGFPE"
            9 -> "SIGKILL"
            11 -> ""
            13 -> "SIGPIPE"
            14 -> "SIGALRM"
            15 -> "SIGTERM"
            else -> "Signal $signal"
        }
        else -> null
    }
}

/**
 * A null input gives null, a non-numeric code is an error that carries the raw text, and 0 is
 * "Success". Otherwise only the first segment from the parser is looked at: its leading
 * assignments are skipped and the command name is lowercased. For example, grep with code 1 gives
 * a non-error "No matches found", and code 2 gives an error.
 */
fun calculateExitCodeInfo(shell: String, command: String, exitCodeStr: String?): ExitCodeInfo? {
    if (exitCodeStr == null) return null
    val code = exitCodeStr.toIntOrNull() ?: return ExitCodeInfo(true, exitCodeStr)
    if (code == 0) return ExitCodeInfo(isError = false, description = "Success")

    val dialect = ShellDialect.fromName(shell)
    val segments = ShellCommandParser.parse(command, dialect)
    val commandStr = segments.firstOrNull() ?: return ExitCodeInfo(true)
    val tokens = ShellCommandParser.tokenize(commandStr, dialect)
    if (tokens.isEmpty()) return ExitCodeInfo(true)

    val cmdIndex = ShellCommandParser.skipAssignments(tokens, dialect)
    if (cmdIndex >= tokens.size) return ExitCodeInfo(true)

    val baseCommand = tokens[cmdIndex].lowercase().removeSuffix("").removeSuffix("").removeSuffix("")

    return when (baseCommand) {
        "grep", "xgrep", "pgrep" -> {
            // Codes below 1 that are not 0, such as -1, fall into the else branch and are not
            // treated as errors for these commands.
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "No matches found")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "jq" -> {
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "Result is false or null")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "test", "[" -> {
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "Condition false")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "findstr" -> {
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "No matches found")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "fc", "diff" -> {
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "Differences found")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "cmp" -> {
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "Differences found")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "git" -> {
            // The subcommand is always the token right after "git", so something like "git -C dir
            // grep" ends up in the generic git branch.
            when (tokens.getOrNull(cmdIndex + 1)?.lowercase()) {
                "grep" -> when {
                    code == 1 -> ExitCodeInfo(isError = false, description = "No matches found")
                    code >= 2 -> ExitCodeInfo(isError = true)
                    else -> ExitCodeInfo(isError = false)
                }
                "diff" -> when {
                    code == 1 -> ExitCodeInfo(isError = false, description = "Differences found")
                    code >= 2 -> ExitCodeInfo(isError = true)
                    else -> ExitCodeInfo(isError = false)
                }
                "status", "rev-parse" -> when {
                    // Exit 128 from status or rev-parse is reported as not being in a repo, not as
                    // an error.
                    code == 128 -> ExitCodeInfo(isError = false, description = "Not in a git repo")
                    code != 0 -> ExitCodeInfo(isError = true)
                    else -> ExitCodeInfo(isError = false)
                }
                "merge-base" -> when {
                    // --is-ancestor is searched for among all tokens of the first segment, not
                    // only those after merge-base.
                    code == 1 && tokens.contains("--is-ancestor") -> ExitCodeInfo(isError = false, description = "Not an ancestor")
                    code != 0 -> ExitCodeInfo(isError = true)
                    else -> ExitCodeInfo(isError = false)
                }
                else -> {
                    // Exit 128 from any other git subcommand is also not counted as an error.
                    if (code == 128) {
                        ExitCodeInfo(isError = false, description = "Fatal error / Not a repo")
                    } else {
                        ExitCodeInfo(isError = code != 0)
                    }
                }
            }
        }
        "where", "which" -> {
            when {
                code == 1 -> ExitCodeInfo(isError = false, description = "No matches found")
                code >= 2 -> ExitCodeInfo(isError = true)
                else -> ExitCodeInfo(isError = false)
            }
        }
        "adb" -> {
            // Unlike the base command name, "shell" and "test" are compared with exact case.
            if (tokens.getOrNull(cmdIndex + 1) == "shell") {
                val innerCmd = tokens.getOrNull(cmdIndex + 2)
                when {
                    innerCmd == "test" && code == 1 -> ExitCodeInfo(isError = false, description = "Condition false")
                    code != 0 -> ExitCodeInfo(isError = true)
                    else -> ExitCodeInfo(isError = false)
                }
            } else {
                ExitCodeInfo(isError = code != 0)
            }
        }
        else -> ExitCodeInfo(isError = code != 0)
    }
}

/**
 * Convenience overload that takes the shell and command from this payload's args.
 */
fun RunShellCommandPayload.calculateExitCodeInfo(codeStr: String?): ExitCodeInfo? {
    return calculateExitCodeInfo(args.shell, args.command, codeStr)
}

fun isSpecialValue(value: String): Boolean =
    value == EMPTY_OUTPUT || value == CAPTURED_IN_STDOUT

/**
 * The tool registered under TOOL_NAME. It only creates a new handler per call, passing the context
 * and args, and supplies the serializer used for its payload.
 */
@ToolDescription(
  summary = "Runs a shell command in the project and returns its output and exit code.",
  instructions =
    "Prefer the built-in tools for reading, writing and searching files. The command runs in a pseudo-terminal; without `interactive` its input is empty.",
)
@ToolResult(description = "JSON with the command's output, exit code or signal, and background processes.")
class RunShellCommandTool : Tool<RunShellCommandArgs> {
  override val name = TOOL_NAME

  override fun createHandler(context: ToolContext, args: RunShellCommandArgs): ToolHandler = RunShellCommandHandler(context, args)

  override fun getPayloadSerializer() = RunShellCommandPayload.serializer()
}
