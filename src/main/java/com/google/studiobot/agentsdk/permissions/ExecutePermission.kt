/*
 * Decides whether shell command lines may run and builds the choices the user sees. match splits a
 * line into sub-commands, judges each against the stored never-allowed and always-allowed prefixes
 * and a built-in read-only list, then combines the verdicts: one denial denies, all approvals
 * approve, anything else asks. The request's "Always allow" choice writes the line's command
 * prefixes back into the stored state through the checker. The request also describes itself to
 * the supervisor model.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File

/**
 * Permission to run shell commands. A command line is split into its sub-commands by
 * [ShellCommandParser]; each must be allowed for the line to be allowed, and one never-allowed
 * sub-command denies it. Read-only commands without risky syntax are allowed by default.
 */
class ExecutePermission(id: String, displayName: String, hint: String, icon: ToolIconEnum = ToolIconEnum.SHELL) :
  Permission(id, displayName, hint, icon) {

  override val defaultState: PermissionState = ExecutePermissionState()

  /** The decision for a command, and another request to check instead when it only asks. */
  data class MatchResult(val decision: PermissionDecision, val suggestedRequest: PermissionRequest? = null)

  class ExecutePermissionRequest(
    val command: String,
    val shellDialect: ShellDialect,
    val workDir: File?,
    val description: String? = null,
    val bypassSandbox: Boolean = false,
  ) : AbstractPermissionRequest() {
    override fun displayName(): String = "The agent wants permission to run `$command`"

    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
      listOf(SharedPermissions.EXECUTE_PERMISSION)

    override suspend fun getApprovalOptions(context: PermissionChecker.Context, brief: Boolean): PermissionRequest.ApprovalOptions {
      val permission = SharedPermissions.EXECUTE_PERMISSION
      // These are the distinct, non-empty prefixes of all the sub-commands. For example, `ls -la`
      // gives `ls` and `git commit -m x` gives `git commit`.
      val names =
        ShellCommandParser.parse(command, shellDialect).map { commandPrefix(it, shellDialect) }.filter { it.isNotEmpty() }.distinct()
      return ApprovalOptionsImpl(
        context.project,
        request = this,
        permission = permission,
        checker = context.checker,
        icon = ToolIconEnum.SHELL,
        description =
          buildString {
            append(if (brief) "The agent also wants to run:\n" else "The agent wants to run:\n")
            append("```\n$command\n```")
            description?.let { append("\n$it") }
            appendRationale(context)
            appendSupervisionExplanation()
          },
        options =
          buildList {
            add(ApprovalOptionImpl("Allow", "Run this command once, but ask again next time", isDefault = true) { PermissionDecision.APPROVED })
            add(ApprovalOptionImpl("Cancel and do not allow", "Don't run it, but ask again next time") { PermissionDecision.DENIED })
            // "Always allow" is offered only when at least one prefix was found.
            if (names.isNotEmpty()) {
              add(
                ApprovalOptionImpl("Always allow ${names.joinToString(", ") { "`$it`" }}", "Always allow running these commands") {
                  // updateState saves the settings right away, so the added prefixes apply to
                  // later requests.
                  context.checker.updateState(permission) { ExecutePermissionState.updateAllowedCommands(it, names) }
                  PermissionDecision.APPROVED
                }
              )
            }
          },
      )
    }

    override fun getSupervisionRequest(): SupervisionRequest =
      object : SupervisionRequest {
        override suspend fun getPromptDescription(project: Project): String = buildString {
          appendLine("Operation: Run shell command")
          appendLine("Shell: $shellDialect")
          workDir?.let { appendLine("Working directory: $it") }
          append("Command: $command")
        }
      }
  }

  fun request(command: String, shellDialect: ShellDialect, workDir: File?, description: String? = null): ExecutePermissionRequest =
    ExecutePermissionRequest(command, shellDialect, workDir, description)

  override suspend fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    // Returning null for other request kinds tells the checker that this permission has no say.
    if (request !is ExecutePermissionRequest) return null
    // Only the decision is passed on; the suggested request is dropped here.
    return match(context, state.toExecutePermissionState(), request.command, request.shellDialect, request.workDir).decision
  }

  fun match(
    context: PermissionChecker.Context,
    state: ExecutePermissionState,
    command: String,
    shellDialect: ShellDialect,
    workDir: File?,
  ): MatchResult {
    val subCommands = ShellCommandParser.parse(command, shellDialect)
    // A line that yields no sub-commands is never approved automatically.
    if (subCommands.isEmpty()) return MatchResult(PermissionDecision.ASK)
    val decisions = subCommands.map { matchSubCommand(state, it, shellDialect) }
    return MatchResult(
      when {
        // The first denial is returned, so a read-only `ls` next to a never-allowed command is
        // still denied.
        decisions.any { it is PermissionDecision.Denied } -> decisions.first { it is PermissionDecision.Denied }
        // When every sub-command is approved, the first one's explanation stands for the whole
        // line; a mix of approved and ask asks.
        decisions.all { it is PermissionDecision.Approved } -> decisions.first()
        else -> PermissionDecision.ASK
      }
    )
  }

  private fun matchSubCommand(state: ExecutePermissionState, subCommand: String, shellDialect: ShellDialect): PermissionDecision {
    val line = ShellCommandParser.extractCommandLine(subCommand, shellDialect)
    // Redirection tokens are dropped before any prefix test, and leading variable assignments are
    // skipped so that prefixes are matched from the command word.
    val tokens = ShellCommandParser.tokenize(line, shellDialect).filterNot { ShellCommandParser.isRedirection(it, shellDialect) }
    val words = tokens.drop(ShellCommandParser.skipAssignments(tokens, shellDialect))
    // The never-allowed test runs first, so it beats an always-allowed match, risky syntax and the
    // read-only list.
    if (state.disallowedCommands.any { matchesPrefix(words, it, shellDialect) }) {
      return PermissionDecision.Denied("The command is never allowed.")
    }
    if (ShellCommandParser.isSensitiveEnvVarAssignment(tokens, shellDialect)) return PermissionDecision.ASK
    if (ShellCommandParser.containsDangerousShellCharacters(line, shellDialect)) return PermissionDecision.ASK
    // The sizes differ only when assignments were skipped, so any leading assignment makes the
    // command ask, even an always-allowed one.
    if (words.size != tokens.size) return PermissionDecision.ASK
    if (state.allowedCommands.any { matchesPrefix(words, it, shellDialect) }) {
      return PermissionDecision.Approved("The command is always allowed.", false)
    }
    if (isReadOnly(words)) return PermissionDecision.Approved("The command only reads.", false)
    return PermissionDecision.ASK
  }

  private fun matchesPrefix(words: List<String>, pattern: String, shellDialect: ShellDialect): Boolean {
    // A `*` pattern matches every command, in either list.
    if (pattern.trim() == "*") return true
    val prefix = ShellCommandParser.tokenize(pattern, shellDialect)
    // The match is token by token: `git log` matches `git log --oneline` but not `git logs`, and a
    // pattern with no tokens never matches.
    return prefix.isNotEmpty() && words.size >= prefix.size && words.subList(0, prefix.size) == prefix
  }

  private fun isReadOnly(words: List<String>): Boolean {
    // Only the last path part is used, so `/bin/ls` counts as `ls`.
    val name = words.firstOrNull()?.substringAfterLast('/') ?: return false
    val args = words.drop(1)
    // find is read-only only without any of the listed actions. For git, the first argument that
    // is not an option must be a read-only verb, and no `-o` or `--output` may appear: `git
    // --no-pager log` passes, while `git diff --output=x` does not.
    return when (name) {
      in READ_ONLY_COMMANDS -> true
      "find" -> args.none { it in FIND_ACTIONS }
      "git" -> args.firstOrNull { !it.startsWith("-") } in GIT_READ_ONLY && args.none { it == "-o" || it.startsWith("--output") }
      else -> false
    }
  }

  companion object {
    private val READ_ONLY_COMMANDS =
      setOf("ls", "dir", "pwd", "echo", "cat", "head", "tail", "wc", "grep", "rg", "which", "whoami", "date", "tree", "file", "stat", "du", "df", "uname", "true", "false")
    private val FIND_ACTIONS = setOf("-exec", "-execdir", "-delete", "-ok", "-okdir", "-fprint", "-fprint0", "-fprintf", "-fls")
    private val GIT_READ_ONLY = setOf("status", "log", "diff", "show", "blame", "rev-parse", "ls-files")

    /** The words that name a command for "always allow": the command and, for git, its verb. */
    internal fun commandPrefix(subCommand: String, shellDialect: ShellDialect): String {
      val tokens = ShellCommandParser.tokenize(ShellCommandParser.extractCommandLine(subCommand, shellDialect), shellDialect)
      val words = tokens.drop(ShellCommandParser.skipAssignments(tokens, shellDialect))
      // A sub-command with no command word gives an empty prefix, which the approval options
      // filter out.
      val name = words.firstOrNull() ?: return ""
      // Only git, gradle and ./gradlew keep their second word, so `npm install` gives just `npm`.
      val verb = words.getOrNull(1)?.takeIf { name == "git" || name == "gradle" || name == "./gradlew" }
      return listOfNotNull(name, verb).joinToString(" ")
    }
  }
}
