package com.google.studiobot.agentsdk.permissions

/**
 * A parser for shell commands that handles quotes, escapes, and redirections across different
 * shell dialects.
 */
object ShellCommandParser {

  /**
   * These characters do not count as dangerous by themselves in containsDangerousShellCharacters.
   */
  private const val WILDCARDS = "*?[]"

  /**
   * Internal state of the shell parser.
   */
  private class ShellState(val shellDialect: ShellDialect) {
    /**
     * target is the builder of the command holding the <<; the body is appended to it so the
     * heredoc text stays with its invocation.
     */
    class PendingHeredoc(
        val delimiter: String,
        val target: StringBuilder,
        val stripTabs: Boolean
    )

    var inSingleQuote = false
    var inDoubleQuote = false
    var inBackTick = false
    var parenDepth = 0
    var braceDepth = 0
    val pendingHeredocs = mutableListOf<PendingHeredoc>()

    /**
     * Separators, heredoc operators and newlines act only at top level; quotes and open parens or
     * braces keep them as content.
     */
    fun isAtTopLevel(): Boolean =
        !inSingleQuote && !inDoubleQuote && !inBackTick && parenDepth == 0 && braceDepth == 0

    fun isInQuotes(): Boolean = inSingleQuote || inDoubleQuote || inBackTick

    /** Consumes the next character(s) and updates state. Returns the number of characters consumed. */
    fun advance(command: String, i: Int): Int = nextUnescaped(command, i).second

    /**
     * Gets the next unescaped character(s) and updates state. Returns the character (null for
     * quote characters that open or close a quoted section) and length.
     */
    fun nextUnescaped(command: String, i: Int): Pair<Char?, Int> {
      // The caller must keep i below command.length.
      val c = command[i]
      when {
        inSingleQuote -> {
          if (c == '\'') {
            inSingleQuote = false
            return null to 1
          }
          return c to 1
        }
        inDoubleQuote -> {
          val (uc, consumed) = shellDialect.unescapeInDoubleQuotes(command, i)
          // An escaped quote comes back with consumed above one, so only a bare " closes the
          // section.
          if (consumed == 1 && uc == '"') {
            inDoubleQuote = false
            return null to 1
          }
          return uc to consumed
        }
        // Backticks are tracked only for SH. A backslash as the final character is returned as
        // itself.
        inBackTick && shellDialect == ShellDialect.SH -> {
          if (shellDialect.isEscape(c) && i + 1 < command.length) return command[i + 1] to 2
          if (c == '`') {
            inBackTick = false
            return null to 1
          }
          return c to 1
        }
        else -> {
          val (uc, consumed) = shellDialect.unescape(command, i)
          // An escape consumed as a unit skips the quote and depth switch, so \" or \( never
          // changes nesting.
          if (consumed > 1) return uc to consumed

          when (c) {
            '"' -> {
              inDoubleQuote = true
              return null to 1
            }
            '\'' ->
                if (shellDialect.supportsSingleQuotes()) {
                  inSingleQuote = true
                  return null to 1
                }
            '(' -> parenDepth++
            ')' -> if (parenDepth > 0) parenDepth--
            '`' ->
                if (shellDialect == ShellDialect.SH) {
                  inBackTick = true
                  return null to 1
                }
            '{' -> if (shellDialect == ShellDialect.SH) braceDepth++
            '}' ->
                if (shellDialect == ShellDialect.SH && braceDepth > 0) {
                  braceDepth--
                }
          }
          // Parens and braces are returned as content, unlike quote characters. A stray ) with
          // depth zero does not make it negative.
          return c to 1
        }
      }
    }
  }

  /**
   * start and end are a half-open range into the original command. Operator values are the raw
   * substring; word values are unescaped and unquoted.
   */
  data class Token(val value: String, val start: Int, val end: Int, val isOperator: Boolean)

  /**
   * Groups are unwrapped and split again. For example, "(a; b) && c" splits into "(a; b)" and "c",
   * then the group gives "a" and "b", for ["a", "b", "c"].
   */
  fun parse(command: String, shellDialect: ShellDialect): List<String> {
    val topLevelCommands = parseDelimited(command, shellDialect)
    return topLevelCommands.flatMap {
      val underlying = getUnwrappedCommand(it, shellDialect)
      if (underlying != null) {
        parse(underlying, shellDialect)
      } else {
        listOf(it)
      }
    }
  }

  /** Splits a command into its top-level sub-commands. */
  private fun parseDelimited(command: String, shellDialect: ShellDialect): List<String> {
    val commands = mutableListOf<StringBuilder>()
    var currentCommand = StringBuilder()
    commands.add(currentCommand)

    val state = ShellState(shellDialect)

    var i = 0
    while (i < command.length) {
      val c = command[i]
      if (state.isAtTopLevel()) {
        if (c == '<' && i + 1 < command.length && command[i + 1] == '<') {
          i += 2
          val stripTabs = i < command.length && command[i] == '-'
          if (stripTabs) i++
          currentCommand.append("<<")
          if (stripTabs) {
            currentCommand.append('-')
          }

          while (i < command.length && command[i].isWhitespace() && command[i] != '\n') {
            currentCommand.append(command[i])
            i++
          }

          // The delimiter is read with SH rules whatever the dialect, so quotes are removed:
          // <<'EOF' and <<"EOF" both wait for a bare EOF line. The third value is false when
          // nothing was read, and then no body is queued.
          val (delimiter, newI, hasContent) = readToken(command, i, ShellDialect.SH)
          if (hasContent) {
            state.pendingHeredocs.add(
                ShellState.PendingHeredoc(delimiter, currentCommand, stripTabs)
            )
            // The raw delimiter text, quotes included, stays in the command; only the unquoted
            // form is used for matching body lines.
            currentCommand.append(command.substring(i, newI))
            i = newI
          }
          // If no delimiter, we continue from the whitespace, which is fine.
          continue
        }

        when (c) {
          '\n' -> {
            // Heredoc bodies start only after a top-level newline, so several << on one line have
            // their bodies read one after another, in the order the operators appeared.
            if (state.pendingHeredocs.isNotEmpty()) {
              i++
              // Heredoc content starts on the new line

              while (state.pendingHeredocs.isNotEmpty() && i <= command.length) {
                val hd = state.pendingHeredocs.removeAt(0)

                // If we are in the middle of a multi-line command in currentCommand,
                // ensure it ends with a newline before we transition to heredoc content.
                // We also trim trailing whitespace (spaces/tabs originally before the <<)
                // because they are shell syntax artifacts and shouldn't be part of the
                // command name or match a white-list allow rule. However, we preserve
                // leading whitespace (indentation) if the last line was part of a
                // longer multi-line command.
                if (hd.target.isNotEmpty() && !hd.target.endsWith('\n')) {
                  // trimEnd drops whitespace after the last token of the invocation line. The
                  // target may be an earlier builder than currentCommand, and its body is still
                  // appended there.
                  val cmdText = hd.target.toString().trimEnd() // Trim trailing fluff
                  hd.target.setLength(0)
                  hd.target.append(cmdText)
                  hd.target.append('\n')
                }

                var foundDelimiter = false
                while (i < command.length) {
                  val start = i
                  val end = command.indexOf('\n', startIndex = i).let { if (it == -1) command.length else it }
                  val rawLine = command.substring(start, end)
                  val lineContent = if (hd.stripTabs) rawLine.trimStart('\t') else rawLine

                  // Normalize line content by removing trailing \r for CRLF compatibility
                  val normalizedContent = lineContent.trimEnd('\r')

                  // The delimiter matches only as the whole line, after optional tab stripping and
                  // removal of trailing \r. An indented EOF without <<- does not end the body.
                  if (normalizedContent == hd.delimiter) {
                    hd.target.append(normalizedContent)
                    if (end < command.length) hd.target.append('\n')
                    i = if (end < command.length) end + 1 else end
                    foundDelimiter = true
                    break
                  } else {
                    hd.target.append(lineContent)
                    if (end >= command.length) {
                      // EOF reached without finding delimiter. We stay on the last line.
                      i = end
                      break
                    }
                    hd.target.append('\n')
                    i = end + 1
                  }
                }
                // An unterminated body uses up the rest of the input, so any later queued heredocs
                // get no content.
                if (!foundDelimiter) break
              }
              // After heredoc bodies a fresh command always starts; text after the last delimiter
              // never joins the invoking command.
              val nextCommand = StringBuilder()
              currentCommand = nextCommand
              commands.add(currentCommand)
            } else {
              if (currentCommand.isNotEmpty()) {
                val nextCommand = StringBuilder()
                currentCommand = nextCommand
                commands.add(currentCommand)
              }
              i++
            }
            continue
          }
          ';' -> if (shellDialect != ShellDialect.CMD) {
            val nextCommand = StringBuilder()
            currentCommand = nextCommand
            commands.add(currentCommand)
            i++
            continue
          }
          '|', '&' -> {
            // An & next to > or < belongs to a redirection such as 2>&1 or &>log and must not
            // split the command, nor may the | of an SH >| redirection. Any other | splits, and a
            // doubled && or || is taken as one separator.
            val isRedirection =
                c == '&' &&
                    (i > 0 && (command[i - 1] == '>' || command[i - 1] == '<') ||
                        i + 1 < command.length && command[i + 1] == '>') ||
                    c == '|' && shellDialect == ShellDialect.SH && i > 0 && command[i - 1] == '>'
            if (!isRedirection) {
              val nextCommand = StringBuilder()
              currentCommand = nextCommand
              commands.add(currentCommand)
              if (i + 1 < command.length && command[i + 1] == c) i++
              i++
              continue
            }
          }
        }
      }

      // Default: append character(s) and advance
      val consumed = state.advance(command, i)
      // Escape sequences are copied raw, so sub-commands keep their original escaping for later
      // tokenizing.
      for (k in 0 until consumed) currentCommand.append(command[i + k])
      i += consumed
    }

    // Pieces are trimmed and empties dropped, so "a;;b" and trailing separators give just ["a",
    // "b"].
    return commands.map { it.toString().trim() }.filter { it.isNotEmpty() }
  }

  /**
   * Checks if the command is wrapped in a grouping construct (e.g., '(cmd)', or '{cmd; }') and
   * returns the underlying command, or null otherwise.
   */
  fun getUnwrappedCommand(command: String, shellDialect: ShellDialect): String? {
    val c = command.trim()
    val startChar = c.firstOrNull() ?: return null
    val endChar =
        when (startChar) {
          '(' -> ')'
          '{' ->
              when {
                shellDialect == ShellDialect.CMD -> return null
                // In SH a { must be followed by whitespace to open a group, so brace expansion
                // like {a,b} is never unwrapped.
                shellDialect == ShellDialect.SH && c.length > 1 && !c[1].isWhitespace() -> return null
                else -> '}'
              }
          else -> return null
        }
    if (c.last() != endChar) return null

    val state = ShellState(shellDialect)
    var i = 0
    while (i < c.length) {
      val char = c[i]
      // Important: only check for endChar if NOT in quotes.
      val wasInQuotes = state.isInQuotes()
      val consumed = state.advance(c, i)

      // Quote state is taken before advancing and escapes consume more than one character, so a )
      // or } inside quotes or written as \) never closes the group.
      if (!wasInQuotes && consumed == 1) {
        val isAtGroupEnd =
          when (startChar) {
            '(' -> char == ')' && state.parenDepth == 0
            '{' -> char == '}' && state.braceDepth == 0
            else -> false
          }

        if (isAtGroupEnd) {
          // The group must close at the last character. "(a) && (b)" starts and ends with parens,
          // but its first group closes at index 2, so it is not unwrapped.
          return if (i == c.length - 1) {
            c.substring(1, c.length - 1).trim()
          } else {
            null // only safe if it wraps the whole command
          }
        }
      }
      i += consumed
    }

    return null
  }

  /** Extracts the command name from the beginning of a sub-command. */
  fun parseCommandName(command: String, shellDialect: ShellDialect): String {
    return parseCommandNameWithIndex(command, shellDialect).first
  }

  /** Extracts the command name from the beginning of a sub-command and returns the index after it. */
  fun parseCommandNameWithIndex(command: String, shellDialect: ShellDialect): Pair<String, Int> {
    // In SH reading stops after '=', so "FOO=bar cmd" yields "FOO=" and index 4, marking an
    // assignment rather than a command.
    val (token, newIndex, _) = readToken(command, 0, shellDialect, shellDialect == ShellDialect.SH)
    return token to newIndex
  }

  /** Splits a command into tokens respecting quotes and escapes. */
  fun tokenize(command: String, shellDialect: ShellDialect): List<String> {
    return tokenizeWithMetadata(command, shellDialect).map { it.value }
  }

  /** Checks if a token is a redirection operator (e.g., '2>', '>>'). */
  fun isRedirection(token: String, shellDialect: ShellDialect): Boolean {
    val t = token.trim()
    if (t.isEmpty()) return false
    val result = consumeRedirection(t, 0, shellDialect)
    // The whole trimmed token must be a single redirection: "2>out" passes, while "2>a b" stops at
    // the space and fails.
    return result.length > 0 && result.length == t.length
  }

  data class RedirectionResult(
      val length: Int,
      val isSafe: Boolean,
      val target: String? = null,
      val isRead: Boolean = false,
  )

  /** Extracts the target of a redirection token, if it is a simple literal. */
  fun getRedirectionTarget(token: String, shellDialect: ShellDialect): String? {
    return getRedirectionResult(token, shellDialect)?.target
  }

  /** Extracts redirection information from a token. */
  fun getRedirectionResult(token: String, shellDialect: ShellDialect): RedirectionResult? {
    val t = token.trim()
    if (t.isEmpty()) return null
    val result = consumeRedirection(t, 0, shellDialect)
    return if (result.length > 0 && result.length == t.length) {
      result
    } else {
      null
    }
  }

  /**
   * Checks if a token string is a redirection that is guaranteed to target a safe stdio file (e.g.
   * /dev/null, $null).
   */
  fun isSafeRedirectionToken(token: String, shellDialect: ShellDialect): Boolean {
    val t = token.trim()
    if (t.isEmpty()) return false
    val result = consumeRedirection(t, 0, shellDialect)
    return result.length > 0 && result.length == t.length && result.isSafe
  }

  /**
   * Splits a command into tokens and provides range/type metadata for each. Returns tokens that can
   * be used to extract any substring from the original command.
   */
  fun tokenizeWithMetadata(command: String, shellDialect: ShellDialect): List<Token> {
    val tokens = mutableListOf<Token>()
    var i = 0
    val terminators = shellDialect.tokenTerminators()
    while (i < command.length) {
      // Skip leading whitespace
      while (i < command.length && command[i].isWhitespace()) {
        i++
      }
      if (i >= command.length) break

      val start = i

      // 1. Check explicit redirections
      val redirectionResult = consumeRedirection(command, i, shellDialect)
      if (redirectionResult.length > 0) {
        // A redirection token includes its target and any whitespace between, so "> out.txt" is
        // one token.
        tokens.add(Token(command.substring(start, start + redirectionResult.length), start, start + redirectionResult.length, true))
        i += redirectionResult.length
        continue
      }

      // 2. Check implicit operators/terminators
      val operatorEnd = shellDialect.consumeOperator(command, i)
      if (operatorEnd > i) {
        tokens.add(Token(command.substring(start, operatorEnd), start, operatorEnd, true))
        i = operatorEnd
        continue
      }

      if (terminators.contains(command[i])) {
        tokens.add(Token(command[i].toString(), i, i + 1, true))
        i++
        continue
      }

      // 3. Regular token
      val (tokenValue, nextI, isCompound) = readToken(command, i, shellDialect)
      // Tokens that held quotes are kept even when empty, so "" yields an empty-string token.
      if (isCompound) {
        tokens.add(Token(tokenValue, start, nextI, false))
      }
      i = nextI
    }
    return tokens
  }

  /** Internal helper to read a contiguous chunk of text as a single token. */
  private fun readToken(
      command: String,
      startIndex: Int,
      shellDialect: ShellDialect,
      stopAtEquals: Boolean = false
  ): Triple<String, Int, Boolean> {
    val result = StringBuilder()
    val state = ShellState(shellDialect)

    var i = startIndex
    val terminators = shellDialect.tokenTerminators()
    var isCompound = false
    while (i < command.length) {
      val c = command[i]

      if (state.isAtTopLevel()) {
        if (c.isWhitespace()) break
        if (stopAtEquals && c == '=') {
          result.append(c)
          i++
          isCompound = true
          break
        }
        // Break at redirection or terminators
        if (terminators.contains(c) || c == '>' || c == '<') break
      }

      val wasInQuotes = state.isInQuotes()
      val (uc, consumed) = state.nextUnescaped(command, i)
      // Quote characters yield null but still mark the token as compound.
      if (uc != null || wasInQuotes || state.isInQuotes()) {
        isCompound = true
      }
      if (uc != null) result.append(uc)
      i += consumed
    }
    return Triple(result.toString(), i, isCompound)
  }

  /**
   * Truncates the command at the first unquoted newline character. Useful for extracting the
   * invocation line from a multi-line script (like heredocs).
   */
  fun extractCommandLine(command: String, shellDialect: ShellDialect): String {
    val state = ShellState(shellDialect)
    var i = 0

    while (i < command.length) {
      val c = command[i]
      if (state.isAtTopLevel() && c == '\n') {
        // Trailing \r is dropped so CRLF input gives the same line as LF.
        return command.substring(0, i).trimEnd('\r')
      }
      val consumed = state.advance(command, i)
      i += consumed
    }

    return command.trimEnd('\r')
  }

  /** Checks if a string contains any special shell characters outside quotes. */
  fun containsSpecialShellCharacters(s: String, shellDialect: ShellDialect): Boolean {
    val special = shellDialect.specialCharacters()
    val state = ShellState(shellDialect)

    var i = 0
    while (i < s.length) {
      val c = s[i]

      if (state.isAtTopLevel()) {
        if (c in special) return true
      } else if (state.inDoubleQuote && shellDialect.isSpecialInsideDoubleQuotes(c)) {
        if (c in special && !isSafeExpansionInsideDoubleQuotes(s, i, c, shellDialect)) {
          return true
        }
      }

      val consumed = state.advance(s, i)
      i += consumed
    }
    return false
  }

  /** Checks if a string contains dangerous shell characters outside quotes. */
  fun containsDangerousShellCharacters(
      s: String,
      shellDialect: ShellDialect,
      allowRedirections: Boolean = false,
  ): Boolean {
    val dangerousSpecial = shellDialect.specialCharacters()
    val state = ShellState(shellDialect)

    var i = 0
    while (i < s.length) {
      val c = s[i]
      val isWildcard = c in WILDCARDS

      if (state.isAtTopLevel()) {
        val redirectionInfo = consumeRedirection(s, i, shellDialect)
        if (redirectionInfo.length > 0) {
          // A redirection is skipped along with its target, so characters in the target are not
          // checked again.
          if (redirectionInfo.isSafe || allowRedirections) {
            i += redirectionInfo.length
            continue
          }
          return true
        }
        if (c in dangerousSpecial && !isWildcard) return true
      } else if (state.inDoubleQuote && shellDialect.isSpecialInsideDoubleQuotes(c)) {
        if (c in dangerousSpecial &&
            !isWildcard &&
            !isSafeExpansionInsideDoubleQuotes(s, i, c, shellDialect)
        ) {
          return true
        }
      }

      val consumed = state.advance(s, i)
      i += consumed
    }
    return false
  }

  private fun isSafeExpansionInsideDoubleQuotes(
      s: String,
      i: Int,
      c: Char,
      shellDialect: ShellDialect
  ): Boolean {
    return when (shellDialect) {
      ShellDialect.SH ->
          when (c) {
            '$' -> {
              val next = s.getOrNull(i + 1)
              when (next) {
                '(' -> {
                  // All $( ) (arithmetic, subshells, and command substitution) are unsafe inside
                  // double quotes
                  false
                }
                '{' -> {
                  // ${  } are safe inside double quotes ONLY if they don't have nested $ or `.
                  val end = s.indexOf('}', i + 2)
                  // An unclosed ${ is treated as unsafe.
                  if (end == -1) return false
                  val inner = s.substring(i + 2, end)
                  // For example "${HOME}" passes, but "${x:-$(id)}" fails because its inner text
                  // contains $.
                  !inner.contains('$') && !inner.contains('`')
                }
                '[' -> {
                  // All $[ ] are unsafe inside double quotes.
                  false
                }
                else -> {
                  // $ followed by other characters (letter, _, ?, !, -, @, *, $, 0) are safe.
                  true
                }
              }
            }
            else -> false
          }
      ShellDialect.POWER_SHELL ->
          when (c) {
            '$' -> {
              val next = s.getOrNull(i + 1)
              // $( is unsafe inside double quotes.
              next != '('
            }
            else -> false
          }
      // CMD treats no special character inside double quotes as a safe expansion.
      ShellDialect.CMD -> false
    }
  }

  /** Skips variable assignments (e.g. VAR=val) at the beginning of a token list. */
  fun skipAssignments(tokens: List<String>, shellDialect: ShellDialect): Int {
    if (shellDialect != ShellDialect.SH) return 0
    var i = 0
    while (i < tokens.size) {
      val t = tokens[i]
      // Counting stops at the first token without '=': "A=1 B=2 make" returns 2. Other dialects
      // always return 0.
      if (!t.contains("=")) break
      i++
    }
    return i
  }

  /** Checks if the command is assigning a value to a sensitive environment variable. */
  fun isSensitiveEnvVarAssignment(tokens: List<String>, shellDialect: ShellDialect): Boolean {
    val commandIdx = skipAssignments(tokens, shellDialect)
    val exportCommands = shellDialect.exportCommands()
    val envCommands = shellDialect.envCommands()

    // 1. Check variable assignments (VAR=val) before commandIdx.
    for (i in 0 until commandIdx) {
      val token = tokens[i]
      if (token in exportCommands) continue
      val name = token.substringBefore('=')
      if (ShellUtils.isSensitiveEnvVar(name, shellDialect)) return true
    }

    if (commandIdx < tokens.size) {
      // Command names match case-insensitively, so ENV and env both count.
      val cmd = tokens[commandIdx].lowercase()
      val isEnv = cmd in envCommands
      val isExport = cmd in exportCommands

      if (isEnv || isExport) {
        var j = commandIdx + 1
        while (j < tokens.size) {
          val t = tokens[j]
          // For env, -u NAME checks NAME, -S also skips its argument, and any other option is
          // skipped alone.
          if (isEnv && t.startsWith("-")) {
            if (t == "-u") {
              j++ // skip next (NAME)
              if (j < tokens.size && ShellUtils.isSensitiveEnvVar(tokens[j], shellDialect)) return true
            } else if (t == "-S") {
              // -S expects a string to be split.
              // It is often used with a quoted string representing multiple args.
              // We'll skip it.
              j++
            }
            j++
            continue
          }

          if (t.contains("=")) {
            val name = t.substringBefore('=')
            if (ShellUtils.isSensitiveEnvVar(name, shellDialect)) return true
          } else {
            // For export, a token without '=' is also a specific exported variable.
            if (isExport) {
              // "export PATH" with no '=' still names the variable being exported.
              if (ShellUtils.isSensitiveEnvVar(t, shellDialect)) return true
              j++
            } else {
              // For env command, the first token without '=' is the start of the
              // command to be executed.
              break
            }
            continue
          }
          j++
        }
      }

      // POWERSHELL: $env:VAR = val
      if (shellDialect == ShellDialect.POWER_SHELL) {
        for (i in commandIdx until tokens.size) {
          val t = tokens[i].lowercase()
          // The $env: prefix matches in any case, but the name passed on keeps its original case
          // and prefix, e.g. "$env:Path=x" gives "$env:Path".
          if (t.startsWith("\$env:")) {
            val name = tokens[i].substringBefore('=')
            if (ShellUtils.isSensitiveEnvVar(name, shellDialect)) return true
          }
        }
      }
    } else if (tokens.isNotEmpty() && shellDialect == ShellDialect.POWER_SHELL) {
      // Handle scripts that are purely assignments (e.g. $env:VAR = val)
      for (t in tokens) {
        if (t.lowercase().startsWith("\$env:")) {
          val name = t.substringBefore('=')
          if (ShellUtils.isSensitiveEnvVar(name, shellDialect)) return true
        }
      }
    }

    return false
  }

  fun isSensitiveEnvVarAssignment(command: String, shellDialect: ShellDialect): Boolean {
    return isSensitiveEnvVarAssignment(tokenize(command, shellDialect), shellDialect)
  }

  /** Consumes a redirection operator starting at [startIndex]. Returns RedirectionResult. */
  private fun consumeRedirection(
      s: String,
      startIndex: Int,
      shellDialect: ShellDialect
  ): RedirectionResult {
    var i = startIndex
    // 1. Consume optional stream prefix (e.g. 1, 2, *)
    var j = i
    // A numeric fd prefix is accepted in every dialect, and * only in PowerShell (as in *>).
    if (j < s.length && (s[j].isDigit() || (shellDialect == ShellDialect.POWER_SHELL && s[j] == '*'))) {
      val start = j
      if (s[j].isDigit()) {
        while (j < s.length && s[j].isDigit()) j++
      } else {
        j++
      }
      // Must be followed by > or < (or >>, 2>>, etc.)
      if (j < s.length && (s[j] == '>' || s[j] == '<')) {
        // The prefix is only part of a redirection if the operator follows it;
        // otherwise it is an ordinary word such as "2file.txt".
      } else {
        // Without a following operator the digits are an ordinary word such as "2file.txt".
        j = start
      }
    }
    i = j

    // A length of zero means no redirection starts here.
    if (i >= s.length) return RedirectionResult(0, false)

    // 2. Match the redirection operator
    var opEnd = i
    val opStart = i
    val firstOpChar = s[i]
    // This accepts >, >>, < and <<, then an optional & (SH and PowerShell), a trailing | after >
    // in SH (>|), or - after << (<<-).
    if (firstOpChar == '>' || firstOpChar == '<') {
      opEnd++
      if (opEnd < s.length && s[opEnd] == firstOpChar) opEnd++
      if (shellDialect == ShellDialect.SH || shellDialect == ShellDialect.POWER_SHELL) {
        if (opEnd < s.length && s[opEnd] == '&') opEnd++
      }
      if (shellDialect == ShellDialect.SH && firstOpChar == '>') {
        if (opEnd < s.length && s[opEnd] == '|') opEnd++
      } else if (firstOpChar == '<' && opEnd == opStart + 2) {
        // <<- (heredoc with leading tab stripping)
        if (opEnd < s.length && s[opEnd] == '-') opEnd++
      }
    } else if (shellDialect == ShellDialect.SH && firstOpChar == '&') {
      // SH accepts &> and &>>; a bare & is not a redirection.
      if (opEnd + 1 < s.length && s[opEnd + 1] == '>') {
        opEnd += 2
        if (opEnd < s.length && s[opEnd] == '>') opEnd++
      } else {
        return RedirectionResult(0, false)
      }
    } else {
      return RedirectionResult(0, false)
    }

    val operator = s.substring(opStart, opEnd)
    // The operator excludes the fd prefix, so 0< counts as a read while heredocs do not.
    val isRead = operator.contains('<') && !operator.startsWith("<<")

    // Heredocs have no target to check
    if (operator == "<<" || operator == "<<-") {
      // The length counts from startIndex, fd prefix included; the heredoc delimiter is left for
      // the caller.
      return RedirectionResult(opEnd - startIndex, false, null, isRead)
    }
    i = opEnd

    // 3. Skip whitespace before target
    while (i < s.length && s[i].isWhitespace()) {
      i++
    }
    // An operator with no target is unsafe; its length still covers the trailing whitespace.
    if (i >= s.length) return RedirectionResult(i - startIndex, false, null, isRead)

    // 4. Extract and check target
    val targetStart = i
    // A duplication like 2>&1 is safe only when digits follow; >&- or >&file are not.
    if (operator.endsWith('&')) {
      while (i < s.length && s[i].isDigit()) {
        i++
      }
      val targetAmp = s.substring(targetStart, i)
      return RedirectionResult(i - startIndex, targetAmp.isNotEmpty(), null, isRead)
    }

    var targetLen = 0
    val state = ShellState(shellDialect)
    while (i < s.length) {
      val tc = s[i]
      if (state.isAtTopLevel()) {
        if (tc.isWhitespace()) break
        if (tc == '&' || tc == '(' || tc == ')' || tc == ';' || tc == '<' || tc == '>' || tc == '|') break
      }
      val consumed = state.advance(s, i)
      targetLen += consumed
      i += consumed
    }

    if (targetLen == 0) {
      return RedirectionResult(i - startIndex, false, null, isRead)
    }

    val targetToken =
        s.substring(targetStart, i).trim().removeSurrounding("\"").removeSurrounding("'")
    val isSafe = isSafeRedirectionTarget(targetToken, shellDialect)

    return RedirectionResult(i - startIndex, isSafe, targetToken, isRead)
  }

  fun isSafeRedirectionTarget(target: String, shellDialect: ShellDialect): Boolean {
    // Matching is case-insensitive in every dialect, so /DEV/NULL also counts in SH.
    val t = target.lowercase()
    return when (shellDialect) {
      ShellDialect.SH -> t == "/dev/null"
      ShellDialect.POWER_SHELL -> t == "\$null" || t == "nul"
      ShellDialect.CMD -> t == "nul"
    }
  }

}
