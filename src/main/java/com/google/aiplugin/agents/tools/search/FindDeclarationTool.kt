/*
 * Defines the find_declaration tool and the helpers that turn a found PSI element into a result:
 * the declaring file's path, an AI-exclude check, the 1-based start line, a kind label and the
 * declaration text cut to a byte limit. The tool only creates a FindDeclarationToolHandler per
 * call, passing caps of 1600 results found and 160 in the response. resolveStep joins the helpers:
 * it moves to the element's navigation element, drops blocked files and fills an InternalResult
 * with the qualified name and the content-root grouping key.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.findVirtualFile
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PlainDeclaration

@ToolDescription(
  summary = "Finds the declaration of a symbol (class, function, property) and returns its code.",
  instructions = SEMANTIC_RELATIONSHIP_INSTRUCTIONS + PAGINATION_INSTRUCTIONS,
)
@ToolResult(description = BASE_SEARCH_RESULT_DESCRIPTION + "the qualified name, kind, line and text of each declaration.")
class FindDeclarationTool(
  private val maxResults: Int = 1600,
  private val maxResultsInResponse: Int = 160,
) : Tool<FindDeclarationArgs> {
  override val name = "find_declaration"

  override fun createHandler(context: ToolContext, args: FindDeclarationArgs): ToolHandler =
    FindDeclarationToolHandler(context, args, LocalFileSystem.getInstance(), maxResults, maxResultsInResponse)

  override fun getPayloadSerializer() = FindDeclarationPayload.serializer()

  /** One declaration found: where, what and its text. */
  data class InternalResult(
    val path: String,
    val line: Int?,
    val type: String?,
    val text: String,
    val fullyQualifiedName: String,
    val contentRootPath: String,
  )
}

/** Runs [action] under a read action. */
internal suspend fun <T> liftReadAction(action: () -> T): T = readAction(action)

/** The path of the file that holds the declaration. */
internal fun getDeclarationPath(element: PsiElement): String? = element.navigationElement.containingFile?.virtualFile?.path

/** Whether an AI-exclude rule blocks the file at [path]. */
internal fun isBlocked(aiExcludeService: AiExcludeService, path: String, permissionChecker: PermissionChecker): Boolean =
  findVirtualFile(path)?.let { aiExcludeService.getExclusionStatus(it).isBlocked(permissionChecker) } ?: false

/** The 1-based line the element starts on. */
internal fun lineNumber(element: PsiElement): Int? {
  // Null for an element that lies in no file.
  val file = element.containingFile ?: return null
  // Counts the newlines before textOffset, clamped into the text; an offset on the third line
  // passes two newlines and gives 3.
  return file.text.substring(0, element.textOffset.coerceIn(0, file.text.length)).count { it == '\n' } + 1
}

/** The kind of declaration: class, function or property. */
internal fun guessType(element: PsiElement): String? =
  when ((element as? PlainDeclaration)?.kind) {
    PlainDeclaration.Kind.CLASS -> "class"
    PlainDeclaration.Kind.METHOD -> "function"
    PlainDeclaration.Kind.FIELD -> "property"
    PlainDeclaration.Kind.TYPEALIAS -> "typealias"
    // Elements that are not a PlainDeclaration get no kind.
    null -> null
  }

/** The longest prefix of [s] whose UTF-8 encoding fits in [maxBytes], never splitting a character. */
private fun takeBytes(s: String, maxBytes: Int): String {
  // Adds up each code point's UTF-8 length until the next one would pass maxBytes. With maxBytes 4
  // on "aé€", a takes 1 byte and é takes 2 (total 3); € needs 3 more, which would make 6, so the
  // result is "aé".
  var bytes = 0
  var end = 0
  while (end < s.length) {
    val cp = s.codePointAt(end)
    val n = String(Character.toChars(cp)).toByteArray().size
    if (bytes + n > maxBytes) break
    bytes += n
    // Advancing by charCount moves past both halves of a surrogate pair at once, so a pair is
    // never split.
    end += Character.charCount(cp)
  }
  return s.substring(0, end)
}

/** The result for one declaration, its text cut to [maxBytes]. */
internal fun resolveStep(
  element: PsiElement,
  path: String,
  context: ToolContext,
  aiExcludeService: AiExcludeService,
  maxResults: Int,
  maxBytes: Int,
): FindDeclarationTool.InternalResult? {
  // Path, exclusion, line, kind and text all come from the navigation element, while the qualified
  // name is taken from the element as found.
  val declaration = element.navigationElement
  val file = declaration.containingFile?.virtualFile ?: return null
  // A declaration in a file blocked by an AI-exclude rule yields no result at all.
  if (aiExcludeService.getExclusionStatus(file).isBlocked(context.permissionChecker)) return null
  // The limit is checked in bytes, not characters. Text over it is cut by takeBytes and then the
  // marker is appended, so the final text can exceed maxBytes by the marker's length.
  val text = declaration.text.let { if (it.toByteArray().size > maxBytes) takeBytes(it, maxBytes) + "...truncated..." else it }
  return FindDeclarationTool.InternalResult(
    path = path,
    line = lineNumber(declaration),
    type = guessType(declaration),
    text = text,
    fullyQualifiedName = QualifiedNameProviderUtil.getQualifiedName(element) ?: (element as? PlainDeclaration)?.name ?: "<unknown>",
    contentRootPath = SemanticRoot.getContentRootWithLabel(context.project, file),
  )
}
