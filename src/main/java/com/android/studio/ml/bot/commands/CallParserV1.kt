/*
 * Turns one line of text such as `name(arg, key="v", ["a"])` into a tool found by name plus a map
 * of argument values, and can also run that tool. A hand-written tokenizer moves a shared `offset`
 * cursor through the input. `peek` restores the cursor after reading, and `parse` resets it to 0,
 * so parsing starts from the beginning on every call. `execute` needs a project: it parses the
 * text, builds invocation and tool contexts, fills the tool's argument class through
 * `ReflectionUtil.instantiateArgs`, and passes the handler to `handle`. Subclasses can override
 * `findTool` and `handle`.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.ChatModelManager
import com.android.tools.idea.studiobot.GenerationConfig
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.studiobot.agentsdk.tools.ReflectionUtil
import com.google.studiobot.datamodel.agents.RunConfig
import com.intellij.openapi.project.Project
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

internal open class CallParserV1(protected val project: Project?, private val string: String) {
  /**
   * Cursor into `string` that every tokenizer method reads and moves forward.
   */
  private var offset = 0

  /**
   * The offset defaults to the current cursor. Because it returns `Nothing`, callers can use it on
   * the right side of `?:`.
   */
  private fun error(message: String, offset: Int? = null): Nothing {
    kotlin.error("Couldn't parse $string; around offset ${offset ?: this.offset}: $message")
  }

  private enum class TokenType {
    EOF,
    IDENTIFIER,
    NUMBER,
    STRING_LITERAL,
    LPAREN,
    RPAREN,
    LBRACKET,
    RBRACKET,
    ASSIGN,
    COMMA,
  }

  /**
   * Skips whitespace and returns EOF with empty text at the end of input. The returned text holds
   * content only for identifiers, numbers and string literals.
   */
  private fun nextToken(): Pair<TokenType, String> {
    while (offset < string.length && string[offset].isWhitespace()) {
      offset++
    }
    if (offset == string.length) {
      return TokenType.EOF to ""
    }
    val c = string[offset++]
    // Either quote character opens a literal, and only the same character closes it. A backslash
    // keeps the next character as written, except `n`, which becomes a newline: `"a\"b"` yields
    // `a"b`. A literal with no closing quote runs to the end of input without an error.
    if (c == '"' || c == '\'') {
      var i = offset
      val token = buildString {
        while (i < string.length) {
          val n = string[i]
          if (n == '\\') {
            i++
            if (i < string.length) {
              val t = string[i]
              val appended = if (t == 'n') '\n' else t
              append(appended)
            }
          } else if (n == c) {
            // Done
            i++
            break
          } else {
            append(n)
          }
          i++
        }
      }
      offset = i
      return TokenType.STRING_LITERAL to token
    }
    if (c == '=') {
      return TokenType.ASSIGN to ""
    } else if (c == '(') {
      return TokenType.LPAREN to ""
    } else if (c == ')') {
      return TokenType.RPAREN to ""
    } else if (c == '[') {
      return TokenType.LBRACKET to ""
    } else if (c == ']') {
      return TokenType.RBRACKET to ""
    } else if (c == ',') {
      return TokenType.COMMA to ""
    } else if (Character.isJavaIdentifierStart(c)) {
      var i = offset
      while (i < string.length) {
        val ch = string[i]
        if (Character.isJavaIdentifierPart(ch) || ch == '-' ||
          // Also allow '/' so identifiers can look like paths
          ch == '/') {
          i++
        } else {
          break
        }
      }
      val result = string.substring(offset - 1, i)
      offset = i
      return TokenType.IDENTIFIER to result
    } else if (Character.isDigit(c)) {
      var i = offset
      while (i < string.length) {
        val n = string[i]
        if (Character.isDigit(n) || n == '.') {
          i++
        } else {
          break
        }
      }
      val result = string.substring(offset - 1, i)
      offset = i

      return TokenType.NUMBER to result
    } else {
      error("Unexpected token $c", offset - 1)
    }
  }

  private fun peek(): Pair<TokenType, String> {
    val offset = offset
    val token = nextToken()
    this.offset = offset
    return token
  }

  /**
   * On a mismatch, the error reports the offset from before the token was read.
   */
  private fun expect(tokenType: TokenType) {
    val offset = offset
    val type = nextToken().first
    if (tokenType != type) {
      error("Expected $tokenType, was $type", offset)
    }
  }

  suspend fun parse(): Pair<Tool<*>, Map<String, Any?>> {
    // Reset so that a repeated `parse` or `execute` call reads from the start again.
    offset = 0
    val command = nextToken()
    if (command.first != TokenType.IDENTIFIER) {
      error("Expected tool name, was ${command.second}")
    }
    val toolName = command.second

    val tool = findTool(toolName)
               ?: error("Couldn't find a tool named `$toolName` - check /tools")
    val peek = peek()
    // A bare tool name with nothing after it needs no parentheses and yields an empty map.
    if (peek.first == TokenType.EOF) {
      // No arguments
      return Pair(tool, mapOf())
    }

    val primaryConstructor = tool.getArgKlass().primaryConstructor
    // With no primary constructor, the list is empty, so positional arguments are named `arg0`,
    // `arg1` and so on.
    val parameters = primaryConstructor?.parameters ?: listOf()
    val arguments = parseArguments(parameters)

    return Pair(tool, arguments)
  }

  open suspend fun findTool(toolName: String): Tool<*>? {
    // A null project gives null, so `parse` fails with the "Couldn't find a tool" error.
    return ToolsProvider.getTools(project ?: return null)
      .firstOrNull { it.name == toolName }
  }

  suspend fun execute(): Response {
    val project = project ?: error("Project must be set for execution")

    val parsed = parse()
    val tool = parsed.first
    val args = parsed.second

    val invocationContext = InvocationContext.create(
      project,
      "_call_parser_session_",
      ChatModelManager.getInstance().getCurrentChatModelOrDefault(),
      RunConfig(),
      GenerationConfig()
    )
    val toolContext = ToolContext.create(project, invocationContext)
    // The cast binds `Args` so that `createHandler` can accept the reflected argument instance.
    @Suppress("UNCHECKED_CAST")
    val handler = createHandler(tool as Tool<Any>, toolContext, args)
    return handle(handler)
  }

  open suspend fun handle(handler: ToolHandler): Response = handler.handle()

  private fun <Args: Any> createHandler(
    tool: Tool<Args>,
    context: ToolContext,
    argMap: Map<String, Any?>
  ): ToolHandler {
    val args = ReflectionUtil.instantiateArgs(tool.getArgKlass(), argMap)
    return tool.createHandler(context, args)
  }

  /**
   * The k-th positional value takes the k-th parameter's name and type. A named value looks its
   * parameter up by name, and `k` still increases. Example: with parameters `(path: String, limit:
   * Int)`, `("a", 5)` gives `{path="a", limit=5}`. Reaching EOF before `)` ends in the "Unexpected
   * argument" error.
   */
  internal fun parseArguments(parameters: List<KParameter> = listOf()): Map<String, Any> {
    expect(TokenType.LPAREN)

    var k = 0

    val args = mutableMapOf<String, Any>()
    while (true) {
      val first = nextToken()
      val firstType = first.first

      if (firstType == TokenType.RPAREN) {
        break
      }

      var param = if (k < parameters.size) parameters[k] else null
      val name: String
      if (firstType == TokenType.IDENTIFIER) {
        name = first.second
        // An unknown name leaves `param` null, so a number's type is then guessed from its text.
        param = parameters.firstOrNull { it.name == name }
      } else {
        name = param?.name ?: "arg$k"
      }

      // The first token for IDENTIFIER case was the name, so get the actual token
      val token = if (firstType == TokenType.IDENTIFIER) {
        expect(TokenType.ASSIGN)
        nextToken()
      } else first

      val value = when (token.first) {
        TokenType.NUMBER -> {
          val value: Any = if (param != null) {
            // Matches the type text, ignoring nullability; any other type text parses the number as Int.
            when (param.type.toString().removeSuffix("?")) {
              "kotlin.Int" -> token.second.toInt()
              "kotlin.Long" -> token.second.toLong()
              "kotlin.Float" -> token.second.toFloat()
              "kotlin.Double" -> token.second.toDouble()
              else -> token.second.toInt()
            }
          } else if (token.second.contains(".")) {
            // Fall back to inferring via content
            token.second.toDouble()
          } else {
            token.second.toLong()
          }
          value
        }
        TokenType.STRING_LITERAL -> {
          token.second
        }
        // A bracketed value can only be a list of string literals.
        TokenType.LBRACKET -> {
          // List
          parseStringList()
        }
        else -> {
          error("Unexpected argument ${token.second}")
        }
      }

      // If the same name appears twice, the later value replaces the earlier one.
      args[name] = value
      k++

      val token2 = peek()
      // The comma is only peeked, so a value followed directly by another value or `)` is
      // accepted.
      if (token2.first == TokenType.COMMA) {
        // skip
        expect(TokenType.COMMA)
      }
    }
    return args
  }

  /**
   * Accepts `[]` and `["a", "b"]`. A comma just before `]` is also accepted, because the next loop
   * pass ends on RBRACKET. Any element that is not a string literal is an error.
   */
  private fun parseStringList(): List<String> {
    val list = mutableListOf<String>()
    while (true) {
      val token = nextToken()
      val type = token.first
      if (type == TokenType.RBRACKET) {
        break
      } else if (type == TokenType.STRING_LITERAL) {
        list.add(token.second)
      } else {
        error("Unexpected token type ${token.first} in [] list")
      }
      val token2 = nextToken()
      if (token2.first == TokenType.RBRACKET) {
        break
      } else if (token2.first != TokenType.COMMA) {
        error("Expected comma after argument")
      }
    }
    return list
  }
}
