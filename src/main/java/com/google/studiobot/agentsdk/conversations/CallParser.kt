/*
 * Turns a typed tool call into a tool and its argument map. parse finds the tool by the text
 * before the first parenthesis, splits the body on top-level commas and converts each value with
 * toValue. Malformed input throws IllegalArgumentException with a message that names the problem.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.Tool
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses a tool call written as `name(arg=value, other="a, b")` against [tools]. Values are JSON
 * where they parse as JSON, else plain text.
 */
class CallParser(private val command: String, private val tools: List<Tool<*>>) {
  fun parse(): Pair<Tool<*>, Map<String, Any?>> {
    val text = command.trim()
    val open = text.indexOf('(')
    // Without a parenthesis the whole text is the name, so `list_files` gives that tool with no
    // arguments.
    val name = (if (open == -1) text else text.substring(0, open)).trim()
    val tool = tools.find { it.name == name } ?: throw IllegalArgumentException("Unknown tool `$name`")
    if (open == -1) return tool to emptyMap()
    // Only the last character is checked, so the body is everything between the first `(` and the
    // final `)`.
    if (!text.endsWith(")")) throw IllegalArgumentException("Missing `)` in `$text`")
    val body = text.substring(open + 1, text.length - 1)
    val args = splitArguments(body).associate { part ->
      val eq = part.indexOf('=')
      // An eq of 0 means an empty name, and -1 means there is no `=`; both are rejected. When a
      // name repeats, the last value wins, because associate overwrites.
      if (eq <= 0) throw IllegalArgumentException("Expected name=value, found `$part`")
      part.substring(0, eq).trim() to toValue(part.substring(eq + 1).trim())
    }
    return tool to args
  }

  /**
   * Single quotes are not JSON, so 'a, b' is stripped to the plain text a, b. Text that fails to
   * parse, such as foo, becomes a string primitive, while 3 or [1,2] keep their JSON type.
   */
  private fun toValue(raw: String): JsonElement =
    if (raw.length >= 2 && raw.startsWith("'") && raw.endsWith("'")) JsonPrimitive(raw.substring(1, raw.length - 1))
    else runCatching { Json.parseToJsonElement(raw) }.getOrElse { JsonPrimitive(raw) }

  /** Splits at commas outside quotes and brackets. */
  private fun splitArguments(body: String): List<String> {
    val parts = mutableListOf<String>()
    val current = StringBuilder()
    var quote: Char? = null
    var depth = 0
    var i = 0
    while (i < body.length) {
      val c = body[i]
      when {
        // Inside quotes, a backslash copies the next character as it is, so an escaped quote does
        // not close the string.
        quote != null -> {
          current.append(c)
          if (c == '\\' && i + 1 < body.length) current.append(body[++i]) else if (c == quote) quote = null
        }
        c == '"' || c == '\'' -> {
          quote = c
          current.append(c)
        }
        // One depth counter covers all three bracket kinds, and pairs are not checked for
        // matching.
        c == '[' || c == '{' || c == '(' -> {
          depth++
          current.append(c)
        }
        c == ']' || c == '}' || c == ')' -> {
          depth--
          current.append(c)
        }
        // For example, `a=[1,2], b="x,y"` splits into `a=[1,2]` and `b="x,y"`.
        c == ',' && depth == 0 -> {
          parts += current.toString()
          current.clear()
        }
        else -> current.append(c)
      }
      i++
    }
    // Blank parts, such as the empty tail after `a=1,`, are dropped here and by the filter below.
    if (current.isNotBlank()) parts += current.toString()
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
  }
}
