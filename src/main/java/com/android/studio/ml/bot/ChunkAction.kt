/*
 * Defines the actions that the chat UI attaches to parts of a model response. They can insert code
 * at the cursor, into a scratch file or into a new file, merge code into the open file and show a
 * diff, and rename an element from name suggestions. Others add resources, manifest fragments or
 * dependencies, open a documentation URL, or integrate, accept or roll back a code block through
 * the active model provider's transform service. The base class copies the enabled flag, label and
 * icon into Compose state so UI code can read them off the UI thread, and update fills that state
 * from isEnabled. Every action logs an invocation event before its work and a success event after
 * it. Coroutine actions run their work in a caller-supplied scope, and a new run cancels the same
 * instance's previous run if it is still active.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.TransformRequest.IntegrateCodeBlock
import com.android.studio.ml.TransformRequest.IntegrateCodeBlock.CodeBlock
import com.android.studio.ml.TransformService.IntegrateCodeBlockState
import com.android.studio.ml.TransformService.IntegrateCodeBlockState.CAN_ROLLBACK
import com.android.studio.ml.TransformService.IntegrateCodeBlockState.DISABLED
import com.android.studio.ml.bot.ChunkAction.ApplyChanges.Companion.INDEX_NOT_FOUND
import com.android.studio.ml.bot.action.CodeInsertionProcessor
import com.android.studio.ml.bot.action.CodeInsertionUtils
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.action.ScratchFileHandler
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.parse.CodeFixer
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.resolve.ProjectSearcherUtils
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.util.selectModule
import com.android.tools.idea.studiobot.AcceptedCitations
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.studiobot.mimetype.isCompatibleWith
import com.android.tools.idea.studiobot.mimetype.isRegex
import com.android.tools.idea.studiobot.mimetype.isSql
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.util.ChooseElementsDialog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.util.ui.UIUtil

import icons.SmlIcons

import javax.swing.Icon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.intellij.lang.annotations.Language

/**
 * An [AnAction] associated with a [ResponseChunk] in the model response.
 */
sealed class ChunkAction(
  text: String,
  open val description: String? = null,
  icon: Icon? = null,
  /** The chunk this action acts on. */
  open val chunk: ResponseChunk,
  enabledState: MutableState<Boolean> = mutableStateOf(false),
) : AnAction({ text }, icon) {
  // Backing state for enabled, written only in update, so the Compose-facing flag always reflects
  // the last isEnabled result.
  private val _enabled = enabledState

  /** Updated by [update] */
  val enabled: State<Boolean> = _enabled

  // Wrapping the fields in Compose state objects
  // These values may be accessed off of the UI thread.
  open val text: String
    get() = _textState.value

  // Read from _iconState rather than stored directly, so a subclass can change the icon after
  // construction and readers see the change.
  open val icon: Icon?
    get() = _iconState.value

  // Starts as the constructor text; AcceptChanges overwrites it on every update to switch between
  // its accept and rollback labels.
  protected val _textState = mutableStateOf(text)

  // Starts as the constructor icon and changes together with _textState in AcceptChanges.update.
  protected val _iconState = mutableStateOf(icon)

  /** The identifier to use for wrapping this action in a WriteCommandAction. */
  open val writeCommandGroupId: String = "WRITE_COMMAND_GROUP_ID"

  /** Identifier of this action instance, built from its class, the chunk's trace id and its hash code. */
  val actionId: String by lazy { "${this::class.java.simpleName}_${chunk.metadata.traceId}_${hashCode()}" }

  /** Checks if this chunk may be applied. */
  open fun isEnabled(e: AnActionEvent): Boolean = true

  // Writes the same isEnabled result to the platform presentation and to the Compose state, so the
  // toolbar button and the chat UI agree on whether the action can run.
  override fun update(e: AnActionEvent) {
    val newState = isEnabled(e)
    e.presentation.isEnabled = newState
    _enabled.value = newState
  }

  // Runs update, and therefore isEnabled and the editor checks it calls, on a background thread
  // rather than the EDT.
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  // The language is included only when the chunk is a CodeChunk and is null otherwise. The event
  // always goes to MetricsReporter, and it also goes to the active model provider only when
  // analytics is opted in.
  protected fun logActionInvoked() {
    val event =
      ChatBotEvent.ActionInvoked(
        chunk.metadata,
        ChatBotEvent.FollowUpAction.fromChunkAction(this),
        (this.chunk as? CodeChunk)?.language,
      )
    MetricsReporter.getInstance().logChatBotEvent(event)
    if (isAnalyticsOptedIn()) ModelProvider.activeModelProvider().reportClientEvent(event)
  }

  // Same shape as the invoked event with the success flag set to true; unlike logActionInvoked, it
  // reports only to MetricsReporter and never to the model provider.
  protected fun logActionSuccess() {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.ActionResult(
          chunk.metadata,
          ChatBotEvent.FollowUpAction.fromChunkAction(this),
          (this.chunk as? CodeChunk)?.language,
          true,
        )
      )
  }

  /**
   * Returns true if the chunk may be inserted into the active (i.e. most recently selected)
   * [FileEditor].
   *
   * Checks that:
   * * There is an active editor and it is showing
   * * The editor is not read-only
   * * The editor's language is compatible with the chunk's language
   */
  protected fun isEditorCompatible(chunk: CodeChunk, project: Project): Boolean {
    // A chunk with no language is never compatible, whatever editor is open.
    val chunkLanguage = chunk.language ?: return false
    val editor = project.getTextEditor() ?: return false
    if (!UIUtil.isShowing(editor.contentComponent)) return false
    if (editor.isViewer) return false
    // Comparing with true makes a missing virtual file count as not writable.
    if (editor.virtualFile?.isWritable != true) return false
    val editorLanguage = editor.getLanguage() ?: return false
    return isCompatibleWith(chunkLanguage, editorLanguage)
  }

  /**
   * A [ChunkAction] whose work runs as a coroutine in [scope]. A new invocation cancels the
   * previous one if it is still running.
   */
  sealed class CoroutineChunkAction(
    text: String,
    description: String? = null,
    icon: Icon? = null,
    chunk: ResponseChunk,
    val scope: CoroutineScope,
  ) : ChunkAction(text, description, icon, chunk) {
    /**
     * Holds only this instance's latest job, so cancellation never reaches runs started by other
     * action instances.
     */
    private var currentJob: Job? = null

    /** Executes the suspend function handling the action. */
    abstract suspend fun actionPerformedAsync(e: AnActionEvent)

    /**
     * Cancels the previous run before launching the next one; both events are logged inside the
     * coroutine. If the job is cancelled while suspended, the resulting CancellationException ends
     * it before logActionSuccess. A normal return from actionPerformedAsync, including an early
     * return, still logs success.
     */
    override fun actionPerformed(e: AnActionEvent) {
      currentJob?.let { if (it.isActive) it.cancel() }
      currentJob = scope.launch {
        logActionInvoked()
        actionPerformedAsync(e)
        logActionSuccess()
      }
    }
  }

  /** Inserts a snippet generated by the model into the current Editor at the cursor. */
  class InsertAtCursor(
    override val chunk: CodeChunk,
    scope: CoroutineScope,
    val citations: () -> List<Citation> = ::emptyList,
  ) :
    CoroutineChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.insertAtCursor.text"),
      icon = AllIcons.Actions.RunToCursor,
      chunk = chunk,
      scope = scope,
    ) {
    /**
     * Passed on through this action when the processor inserts code, giving cursor insertions
     * their own write command group.
     */
    override val writeCommandGroupId: String = "INSERT_AT_CURSOR_GROUP_ID"

    /**
     * The project is null-checked first, so the later !! cannot fail. Regex and SQL chunks stay
     * enabled even when no compatible editor is open.
     */
    override fun isEnabled(e: AnActionEvent): Boolean {
      if (e.project == null) return false
      val chunk = chunk
      val project = e.project!!
      return isEditorCompatible(chunk, project) ||
        chunk.language.isRegex() ||
        chunk.language.isSql()
    }

    /**
     * Inserts at the caret, registers citations, moves the caret past the inserted code, and then
     * runs the language fixer over the new elements.
     */
    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      val editor = project.getTextEditor() ?: return
      // PSI lookup runs in a read action; with no virtual file or no PSI file the action stops
      // before changing anything.
      val currentFile = readAction { editor.virtualFile?.let { it.getPsiFile(project) } } ?: return
      val editorLanguage = readAction { editor.getLanguage() }
      // The processor and fixer are picked from the editor's language, not the chunk's; when the
      // editor language is null no fixer is used, and fix-up is skipped.
      val processor = CodeInsertionProcessor.getInstance(editorLanguage)
      val fixer = editorLanguage?.let { CodeFixer.getInstance(it) }
      // Focus moves to the editor before the insertion starts.
      IdeFocusManager.getInstance(project).requestFocus(editor.component, true)
      val response = chunk
      // The caret offset is read inside a read action at the moment the insertion is requested.
      val insertResult =
        processor.insertCodeBlockAtOffset(
          response,
          currentFile,
          readAction { editor.caretModel.offset },
          project,
          this,
        )
      // Citations are registered for the editor's file even when insertion returned null, and the
      // citations lambda is evaluated at this point.
      val citationHandler = ModelProvider.activeModelProvider().citationHandler
      editor.virtualFile?.let {
        citationHandler.registerCitationsInFile(project, AcceptedCitations(chunk.text, citations()),
          it
        )
      }
      // The active editor is looked up again here and the caret moves to the end offset of the
      // last inserted element. For example, if that element ends at offset 120, the caret lands at
      // 120. The move runs on the EDT.
      if (insertResult != null) {
        val newEditor = project.getTextEditor()
        val positionAfterInsert =
          readAction { insertResult.insertedElements.lastOrNull()?.range?.endOffset }
        if (newEditor != null && positionAfterInsert != null) {
          withContext(Dispatchers.EDT) { newEditor.caretModel.moveToOffset(positionAfterInsert) }
        }
      }
      // Fix-up needs both an insertion result and a fixer; it receives a smart pointer to the file
      // and the list of inserted elements.
      if (insertResult == null || fixer == null) return
      val smartPointer = readAction { CodeInsertionUtils.createSmartPointer(currentFile) }
      val fixUpResults = fixer.fixUp(project, smartPointer, insertResult.insertedElements)
      fixUpResults?.dependencies ?: return
    }

    /**
     * The label is cut to its first 100 characters so log output stays short.
     */
    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, chunk=$chunk)"
    }
  }

  /** Merges [chunk] into the file of the current editor and shows the result in a diff. */
  class MergeSuggestion(
    override val chunk: CodeChunk,
    private val codeMerger: JvmCodeMerger,
    private val docsOnly: kotlin.Boolean = false,
  ) :
    ChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.mergeCode.text"),
      chunk = chunk,
    ) {

    /**
     * Enabled only when a writable, visible editor has a language compatible with the chunk's.
     */
    override fun isEnabled(e: AnActionEvent): Boolean {
      return e.project != null && isEditorCompatible(chunk, e.project!!)
    }

    /**
     * Runs synchronously on the calling thread, not in a coroutine; if there is no project or no
     * current PSI file, it returns after logging the invocation and without logging success.
     */
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val editor = project.getCurrentEditorPsiFile() ?: return

      // If mergeBlock returns null, the chunk is merged as a comment instead, so a document is
      // always available to show; docsOnly is passed to mergeBlock only.
      val modifiedDocument =
        codeMerger.mergeBlock(chunk, editor, docsOnly) ?: codeMerger.mergeBlockAsComment(chunk, editor)
      // The merged text appears only in a static diff against the current file; this method does
      // not write to the file itself.
      BotDiffLauncher.INSTANCE.showStaticDiff(project, editor, modifiedDocument.text)
      logActionSuccess()
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, chunk=$chunk)"
    }
  }

  /** Inserts a code snippet into the Intellij Scratch file for the target language. */
  class ScratchFile(override val chunk: CodeChunk, scope: CoroutineScope) :
    CoroutineChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.insertInScratch.text"),
      icon = AllIcons.Scope.Scratches,
      chunk = chunk,
      scope = scope,
    ) {
    /**
     * Gives scratch-file insertions their own write command group.
     */
    override val writeCommandGroupId: String = "SCRATCH_FILE_GROUP_ID"

    /**
     * There is no isEnabled override, so the base implementation keeps this action enabled; the
     * scratch handler is chosen by the chunk's language, which may be null.
     */
    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      ScratchFileHandler.getInstance(chunk.language).insertIntoScratchFile(chunk, project, this)
    }

    override fun toString(): String {
      // Unlike the other toString methods, this one includes the chunk's whole code text without
      // truncation.
      return "${this::class.java.simpleName}(text=${text.take(100)}, language=${chunk.language?.displayName()}, code=${chunk.text})"
    }
  }

  /** Inserts a code snippet as a new file for the target language. */
  class InsertIntoNewFile(
    override val chunk: CodeChunk,
    scope: CoroutineScope,
    val citations: () -> List<Citation> = ::emptyList,
  ) :
    CoroutineChunkAction(
      text = createActionLabelFor(chunk),
      icon = AllIcons.Actions.OpenNewTab,
      chunk = chunk,
      scope = scope,
    ) {
    override val writeCommandGroupId: String = "INSERT_INTO_NEW_FILE_GROUP_ID"

    /**
     * Inserts the chunk as a new file, registers citations on it, moves the caret to its end and
     * runs the fixer over it.
     */
    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      val processor = CodeInsertionProcessor.getInstance(chunk.language)
      val fixer = chunk.language?.let { language -> CodeFixer.getInstance(language) }
      val result = processor.insertCodeBlockIntoNewFile(chunk, true, project, this)
      // Continues only when the result holds exactly one inserted element; null, empty or
      // multi-element results end the action with no citations registered.
      val newFile = result?.insertedElements?.singleOrNull() ?: return
      val citationHandler = ModelProvider.activeModelProvider().citationHandler
      citationHandler.registerCitationsInFile(project, AcceptedCitations(chunk.text, citations()),
        newFile.virtualFile
      )
      val editor = project.getTextEditor()
      // Moves the caret of the active editor to the end of the new file's text range, on the EDT.
      readAction { newFile.containingFile?.textRange?.endOffset }?.let { offset ->
        if (editor != null) withContext(Dispatchers.EDT) { editor.caretModel.moveToOffset(offset) }
      }
      if (fixer == null) return
      // The new file is passed both as the fix-up target and as the only inserted element.
      val fixResults = fixer.fixUp(project, newFile, listOf(newFile))
      fixResults?.dependencies ?: return
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, chunk=$chunk)"
    }

    companion object {
      /**
       * Uses a label with the language name when the chunk has a language, and the generic
       * new-file label otherwise.
       */
      private fun createActionLabelFor(chunk: CodeChunk): String {
        return chunk.language
          ?.let { chunkLanguage ->
            SmlBundle.message(
              "sml.studiobot.codeBlock.action.insertIntoNewFileType.text",
              chunkLanguage.displayName(),
            )
          }
          ?: SmlBundle.message("sml.studiobot.codeBlock.action.insertIntoNewFile.text")
      }
    }
  }

  /** Renames variables in the current project to the rename suggestions described in [chunk]. */
  class InsertNameSuggestions(override val chunk: EndOfMessage) :
    ChunkAction(
      text = createActionLabelFor(chunk.nameSuggestions!!),
      chunk = chunk,
    ) {
    /**
     * Asserted non-null here and in the label; an EndOfMessage without name suggestions throws
     * while the action is being constructed.
     */
    private val nameSuggestions = chunk.nameSuggestions!!

    /**
     * Finds the element by its current name, settles on one new name, and starts the platform
     * rename flow for it.
     */
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val currentName = nameSuggestions.currentName
      val proposedNames = nameSuggestions.proposedNames
      val element = ProjectSearcherUtils.findElement(project, currentName, false, true)
      // An error dialog appears when no element is found; the method then returns without logging
      // success.
      if (element == null) {
        Messages.showErrorDialog(
          project,
          "Couldn't find a refactorable element named $currentName",
          "Could Not Initiate Rename",
        )
        return
      }
      // With several proposals the user picks from a dialog, otherwise the list is used as is. For
      // example, ["count", "total"] opens the dialog, while ["count"] renames straight to "count".
      val usedName = if (proposedNames.size > 1) {
        // The icon is read once with flags 0 and shown beside every proposed name.
        val icon = element.getIcon(0)
        // Lets the user pick one of the proposed names, each shown with the element's icon.
        object : ChooseElementsDialog<String>(
            project,
            proposedNames,
            "Pick New Name for $currentName",
            null,
          ) {
            override fun getItemText(item: String): String = item

            override fun getItemIcon(item: String): Icon? = icon
          }
          .showAndGetResult()
      } else {
        proposedNames
      }
      // An empty list, whether from no proposals or no choice in the dialog, skips the rename;
      // only the first chosen name is used.
      if (usedName.isNotEmpty()) {
        val newName = usedName.first()
        PsiElementRenameHandler.rename(element, project, element, null, newName)
      }
      // Success is logged even when no rename was started.
      logActionSuccess()
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, nameSuggestions=$nameSuggestions)"
    }

    companion object {
      private fun createActionLabelFor(nameSuggestions: NameSuggestions) =
        SmlBundle.message(
          "sml.studiobot.codeBlock.action.nameSuggestions.text",
          nameSuggestions.currentName,
        )
    }
  }

  /** Merges resource references [chunk] into resource XML file of the current project. */
  class InsertResources(override val chunk: CodeChunk) :
    ChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.mergeResources.text"),
      chunk = chunk,
    ) {

    /**
     * No isEnabled override, so the action stays enabled; when Android plugin services are missing
     * it returns after the invoked log and without logging success.
     */
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val services = AndroidPluginServices.current() ?: return
      services.addResourceFile(project, chunk.text, true)
      logActionSuccess()
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)})"
    }
  }

  /**
   * Merges the manifest fragment in [chunk] into the Android manifest open in the editor, or into
   * the primary manifest of a chosen module.
   */
  class InsertManifest(override val chunk: CodeChunk) :
    ChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.insertManifest.text"),
      chunk = chunk,
    ) {
    /**
     * The manifest fragment is taken once from the chunk text when the action is built.
     */
    @Language("XML") private val fragment = chunk.text

    override fun isEnabled(e: AnActionEvent): Boolean {
      return e.project != null && isEditorCompatible(chunk, e.project!!)
    }

    /**
     * Prefers the manifest open in the active editor; otherwise the user picks a module, and only
     * modules that have a primary manifest are offered.
     */
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val services = AndroidPluginServices.current() ?: return
      val editor = project.getTextEditor()
      val editorMimeType = editor?.getLanguage()
      val manifest =
        if (editorMimeType != null && editorMimeType == MimeType.MANIFEST) {
          editor?.virtualFile?.let { it.getPsiFile(project) }
        } else null
      // Returns without merging when no module is chosen or the chosen module has no primary
      // manifest.
      val manifestFile = manifest
        ?: selectModule(project, null, module = {services.getPrimaryManifest(it) != null}, errorMessage = "No modules in this project contain an Android manifest")
          ?.run { services.getPrimaryManifest(this) }
          ?: return
      services.addManifestFragment(project, manifestFile, fragment)
      logActionSuccess()
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, fragment=$fragment)"
    }
  }

  /** Adds the dependencies of [chunk] to a module chosen in the current project. */
  class InsertDependencies(override val chunk: CodeChunk) :
    ChunkAction(
      text = createActionLabelFor(chunk.precomputedDependencies),
      icon = SmlIcons.AddDependency,
      chunk = chunk,
    ) {
    /**
     * Taken from the chunk once, together with the label, so the label and the added dependencies
     * come from the same list.
     */
    private val dependencies = chunk.precomputedDependencies

    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      val project = e.project ?: return
      val services = AndroidPluginServices.current() ?: return
      // A null result from module selection ends the action without adding anything and without
      // logging success.
      val module = selectModule(project) ?: return
      services.addDependencies(module, dependencies)
      logActionSuccess()
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, dependencies=$dependencies)"
    }

    companion object {
      /**
       * Exactly one dependency gives a label with its coordinate. For example, a single dependency
       * yields the singular label with that coordinate filled in, while zero or two or more
       * dependencies give the generic plural label.
       */
      private fun createActionLabelFor(dependencies: List<DependencyInfo>): String {
        return if (dependencies.size == 1) {
          SmlBundle.message(
            "sml.studiobot.codeBlock.action.insertDependency.text",
            dependencies.first().coordinate,
          )
        } else {
          SmlBundle.message("sml.studiobot.codeBlock.action.insertDependencies.text")
        }
      }
    }
  }

  /** Opens the referenced URL in a browser. */
  class BrowseTopicAction(
    private val topicName: String,
    private val url: String,
    override val chunk: EndOfMessage,
  ) :
    ChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.showTopicDocs.text", topicName),
      chunk = chunk,
    ) {
    /**
     * Needs no project; it only opens the URL in the browser.
     */
    override fun actionPerformed(e: AnActionEvent) {
      logActionInvoked()
      BrowserUtil.browse(url)
      logActionSuccess()
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(topicName=$topicName, text=${text.take(100)}, url='$url')"
    }
  }

  /** Integrates the code block in [chunk] into the current file. */
  class ApplyChanges(
    override val chunk: CodeChunk,
    scope: CoroutineScope,
    val index: Long? = null,
    val codeChunkIntegrationMetadata: () -> List<IntegrateCodeBlockMetadata> = { emptyList() },
  ) :
    CoroutineChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.applyChanges.text"),
      icon = SmlIcons.DiffEditor,
      chunk = chunk,
      scope = scope,
    ) {
    override val writeCommandGroupId: String = "APPLY_CHANGES_GROUP_ID"

    // Builds a new integration request on every update and calls the metadata lambda each time.
    // The action is enabled for any state except DISABLED, and a null index is sent as
    // INDEX_NOT_FOUND.
    override fun isEnabled(e: AnActionEvent): Boolean {
      if (e.project == null) return false
      return ModelProvider.activeModelProvider()
        .transformService
        .canIntegrateCodeBlock(
          IntegrateCodeBlock(
            e.project!!,
            CodeBlock(chunk.text, index ?: INDEX_NOT_FOUND, chunk.language),
            codeChunkIntegrationMetadata(),
            backendSpecificData = chunk.metadata.backendSpecificData,
          )
        ) != IntegrateCodeBlockState.DISABLED
    }

    // Sends the same request that isEnabled checks, leaving showDiff at its default, whereas
    // AcceptChanges sets it to false.
    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return

      ModelProvider.activeModelProvider()
        .transformService
        .integrateCodeBlock(
          IntegrateCodeBlock(
            project,
            CodeBlock(chunk.text, index ?: INDEX_NOT_FOUND, chunk.language),
            codeChunkIntegrationMetadata(),
            backendSpecificData = chunk.metadata.backendSpecificData,
          )
        )
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, chunk=$chunk)"
    }

    companion object {
      /**
       * Sentinel index sent in the code block when no index was given.
       */
      const val INDEX_NOT_FOUND = -1L
    }
  }

  /** Accept changes if they have not been accepted yet, or rollback otherwise. */
  class AcceptChanges(
    override val chunk: CodeChunk,
    scope: CoroutineScope,
    val index: Long? = null,
    val codeChunkIntegrationMetadata: () -> List<IntegrateCodeBlockMetadata> = { emptyList() },
  ) :
    CoroutineChunkAction(
      text = SmlBundle.message("sml.studiobot.codeBlock.action.acceptChanges.text"),
      icon = AllIcons.General.GreenCheckmark,
      chunk = chunk,
      scope = scope,
    ) {
    override val writeCommandGroupId: String = "ACCEPT_CHANGES_GROUP_ID"

    // Without a project the state is DISABLED. Otherwise it asks the transform service with
    // showDiff set to false, matching the request that actionPerformedAsync sends.
    private fun getState(e: AnActionEvent): IntegrateCodeBlockState {
      return (e.project ?: return DISABLED).let {
        ModelProvider.activeModelProvider()
          .transformService
          .canIntegrateCodeBlock(
            IntegrateCodeBlock(
              it,
              CodeBlock(chunk.text, index ?: INDEX_NOT_FOUND, chunk.language),
              codeChunkIntegrationMetadata(),
              showDiff = false,
              backendSpecificData = chunk.metadata.backendSpecificData,
            )
          )
      }
    }

    // Enabled for every state other than DISABLED, including CAN_ROLLBACK.
    override fun isEnabled(e: AnActionEvent) = getState(e) != DISABLED

    // super.update runs first and sets the enabled flag; then the state is queried again, so each
    // update asks the transform service twice. CAN_ROLLBACK switches the label and icon to
    // rollback, and any other state shows accept.
    override fun update(e: AnActionEvent) {
      super.update(e)
      if (getState(e) == CAN_ROLLBACK) {
        e.presentation.text = SmlBundle.message("sml.studiobot.codeBlock.action.rollbackChanges.text")
        e.presentation.icon = AllIcons.Actions.Rollback
      } else {
        e.presentation.text = SmlBundle.message("sml.studiobot.codeBlock.action.acceptChanges.text")
        e.presentation.icon = AllIcons.General.GreenCheckmark
      }
      // Copies the presentation into Compose state; a null presentation text becomes an empty
      // string.
      _textState.value = e.presentation.text.orEmpty()
      _iconState.value = e.presentation.icon
    }

    // Sends the same request that getState checks; whether it accepts or rolls back depends on the
    // transform service's state, not on code here.
    override suspend fun actionPerformedAsync(e: AnActionEvent) {
      val project = e.project ?: return
      ModelProvider.activeModelProvider()
        .transformService
        .integrateCodeBlock(
          IntegrateCodeBlock(
            project,
            CodeBlock(chunk.text, index ?: INDEX_NOT_FOUND, chunk.language),
            codeChunkIntegrationMetadata(),
            showDiff = false,
            backendSpecificData = chunk.metadata.backendSpecificData,
          )
        )
    }

    override fun toString(): String {
      return "${this::class.java.simpleName}(text=${text.take(100)}, chunk=$chunk)"
    }
  }
}
