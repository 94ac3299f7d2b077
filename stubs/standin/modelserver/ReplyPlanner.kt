// Stand-in for the model behind every protocol of the stand-in model server: the reply is
// computed from the request by the rules below, the same for each protocol.
package standin.modelserver

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Who a turn of the conversation is from. CONTEXT is material a client sent along (files...). */
enum class Role { SYSTEM, USER, ASSISTANT, TOOL, CONTEXT }

/** One turn as a protocol read it from its request; [files] are files the turn carried by name. */
data class Turn(val role: Role, val text: String, val files: List<String> = emptyList())

data class ToolCall(val id: String, val name: String, val arguments: JsonObject) {
  val argumentsJson: String
    get() = arguments.toString()
}

/** The planned answer: [text] (may be empty when there are tool calls), calls, and a thought. */
data class Reply(val text: String, val toolCalls: List<ToolCall>, val thinking: String)

object ReplyPlanner {
  private val callLine = Regex("""^\s*(?:-\s+)?call\s+([\w.\-]+)\s*(\{.*})?\s*$""")
  private val filePathLine = Regex("""^\s*File path:\s*(.+?)\s*$""", RegexOption.MULTILINE)
  private val paragraphBreak = Regex("""\n\s*\n""")
  private val contextFact = Regex("""[^\n:]+:[ \t]*\S[^\n]*""")
  private val ids = AtomicInteger()

  /**
   * Plans from a whole conversation: the newest user turn is the question (a user turn that only
   * carries file context counts as context), TOOL turns after it are the tool results, and user
   * turns sent along with it and CONTEXT turns are the context.
   */
  fun plan(turns: List<Turn>, offeredToolNames: Collection<String>): Reply {
    val lastUser = turns.indexOfLast { it.role == Role.USER }
    val start = turns.subList(0, maxOf(lastUser, 0)).indexOfLast { it.role == Role.ASSISTANT || it.role == Role.TOOL } + 1
    val sentTogether = if (lastUser < 0) emptyList() else turns.subList(start, lastUser + 1).filter { it.role == Role.USER }
    val question = sentTogether.lastOrNull { filePathLine.find(it.text) == null } ?: sentTogether.lastOrNull()
    val toolResults = if (lastUser < 0) emptyList() else turns.drop(lastUser + 1).filter { it.role == Role.TOOL }.map { it.text }
    val context = turns.filter { it.role == Role.CONTEXT } + sentTogether.filter { it !== question }
    val ordered = turns.filter { it !== question } + listOfNotNull(question)
    return plan(ordered, offeredToolNames, toolResults, context.map { turn -> (turn.files.map { "File path: $it" } + turn.text).joinToString("\n") }, question?.files.orEmpty())
  }

  /**
   * The rules: with [toolResults], answer with the first line of each; else in the newest user
   * turn of [turns], each `call NAME {json}` line of an offered tool becomes a call, the text
   * after `reply:` becomes the reply as written, and otherwise the reply restates the first line of
   * the user's words (the turn without the context facts put before them) and names the files ([files] and `File path:` lines) and other [context] carried.
   */
  fun plan(
    turns: List<Turn>,
    offeredToolNames: Collection<String>,
    toolResults: List<String>,
    context: List<String>,
    files: List<String> = emptyList(),
  ): Reply {
    val question = turns.lastOrNull { it.role == Role.USER }?.text.orEmpty()
    val firstLine = userWords(question).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
    if (toolResults.isNotEmpty()) {
      val lines = toolResults.map { result -> result.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty() }
      return Reply(lines.joinToString("\n"), emptyList(), "Reading ${toolResults.size} tool result(s) for: $firstLine")
    }
    val calls =
      question.lines().mapNotNull { line ->
        val match = callLine.matchEntire(line) ?: return@mapNotNull null
        val name = match.groupValues[1]
        if (name !in offeredToolNames) return@mapNotNull null
        val args = runCatching { Json.parseToJsonElement(match.groupValues[2].ifEmpty { "{}" }).jsonObject }.getOrNull()
        args?.let { ToolCall("call_${ids.incrementAndGet()}", name, it) }
      }
    val replyAt = question.lines().indexOfFirst { it.trimStart().startsWith("reply:") }
    val text =
      when {
        replyAt >= 0 ->
          (listOf(question.lines()[replyAt].trimStart().removePrefix("reply:").removePrefix(" ")) + question.lines().drop(replyAt + 1))
            .joinToString("\n")
        calls.isNotEmpty() -> ""
        else -> restate(firstLine, files, context)
      }
    return Reply(text, calls, "Thinking about: $firstLine")
  }

  /**
   * The user's words of a turn: without the one-line facts (`The current time ...: VALUE`) that a client puts as
   * paragraphs of their own before them.
   */
  private fun userWords(turn: String): String {
    val paragraphs = turn.trim().split(paragraphBreak)
    return paragraphs.drop(paragraphs.dropLast(1).takeWhile { contextFact.matches(it.trim()) }.size).joinToString("\n\n")
  }

  private fun restate(firstLine: String, files: List<String>, context: List<String>): String {
    val named = (files + context.flatMap { item -> filePathLine.findAll(item).map { it.groupValues[1] }.toList() }).distinct()
    val other =
      context.filter { filePathLine.find(it) == null }.mapNotNull { item -> item.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } }
    return buildString {
      append("You asked: ").append(firstLine)
      if (named.isNotEmpty()) append("\nFiles: ").append(named.joinToString(", "))
      if (other.isNotEmpty()) append("\nContext: ").append(other.joinToString("; "))
    }
  }
}
