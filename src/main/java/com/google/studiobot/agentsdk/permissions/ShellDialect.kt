package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.util.SystemInfo

/** The syntax rules of a shell, as [ShellCommandParser] needs them. */
enum class ShellDialect {
  SH,
  POWER_SHELL,
  CMD;

  fun isEscape(c: Char): Boolean =
    when (this) {
      SH -> c == '\\'
      POWER_SHELL -> c == '`'
      CMD -> c == '^'
    }

  /** The character at [i] outside quotes, resolving an escape: (char, characters consumed). */
  fun unescape(command: String, i: Int): Pair<Char?, Int> {
    val c = command[i]
    if (isEscape(c) && i + 1 < command.length) return command[i + 1] to 2
    return c to 1
  }

  /** Like [unescape] inside double quotes, where SH escapes only `$`, `` ` ``, `"`, `\` and newline. */
  fun unescapeInDoubleQuotes(command: String, i: Int): Pair<Char?, Int> {
    val c = command[i]
    if (i + 1 < command.length && isEscape(c)) {
      val next = command[i + 1]
      return when (this) {
        SH -> if (next in "$`\"\\\n") next to 2 else c to 1
        POWER_SHELL -> next to 2
        CMD -> c to 1
      }
    }
    return c to 1
  }

  fun supportsSingleQuotes(): Boolean = this != CMD

  /** Characters that end a word. */
  fun tokenTerminators(): Set<Char> =
    when (this) {
      SH -> setOf(';', '&', '|', '(', ')')
      POWER_SHELL -> setOf(';', '&', '|', '(', ')', '{', '}')
      CMD -> setOf('&', '|', '(', ')')
    }

  /** The end of a control operator (&&, ||, |, ;, &) starting at [i], or [i] if none does. */
  fun consumeOperator(command: String, i: Int): Int {
    val c = command[i]
    if (c == '&' || c == '|') {
      return if (i + 1 < command.length && command[i + 1] == c) i + 2 else i + 1
    }
    if (c == ';' && this != CMD) return i + 1
    return i
  }

  /**
   * Characters that make the shell do more than run one command with plain words (pipes, lists,
   * redirections, substitutions, expansions, globs). Quotes and escapes are not among them: they
   * only make text literal.
   */
  fun specialCharacters(): Set<Char> =
    when (this) {
      SH -> "|&;<>()\$`*?[]#~{}!\n".toSet()
      POWER_SHELL -> "|&;<>()\$*?[]#{}@\n".toSet()
      CMD -> "|&<>()%!*?\n".toSet()
    }

  fun isSpecialInsideDoubleQuotes(c: Char): Boolean =
    when (this) {
      SH -> c == '$' || c == '`'
      POWER_SHELL -> c == '$' || c == '`'
      CMD -> c == '%' || c == '!'
    }

  /** Commands that set variables for the shell and its children. */
  fun exportCommands(): Set<String> =
    when (this) {
      SH -> setOf("export", "declare", "typeset", "readonly", "local")
      POWER_SHELL -> setOf("set-item", "set-variable", "sv", "new-item")
      CMD -> setOf("set", "setx")
    }

  /** Commands that run another command with changed variables. */
  fun envCommands(): Set<String> =
    when (this) {
      SH -> setOf("env")
      POWER_SHELL -> emptySet()
      CMD -> emptySet()
    }

  companion object {
    /** The dialect of a shell named by path or name ("bash", "/bin/zsh", "pwsh", "cmd.exe"). */
    fun fromName(name: String?): ShellDialect {
      val base = name?.substringAfterLast('/')?.substringAfterLast('\\')?.lowercase()?.removeSuffix(".exe")
      return when (base) {
        null, "" -> default()
        "powershell", "pwsh" -> POWER_SHELL
        "cmd" -> CMD
        else -> SH
      }
    }

    fun default(): ShellDialect = if (SystemInfo.isWindows) POWER_SHELL else SH
  }
}
