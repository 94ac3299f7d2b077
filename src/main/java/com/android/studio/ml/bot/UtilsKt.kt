package com.android.studio.ml.bot

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.ModelConfig
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager

import java.awt.event.InputEvent
import javax.swing.KeyStroke

import kotlin.io.path.name

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

const val MAX_ATTACHMENT_SIZE_MB: Int = 25
// 1 megabyte = 2^20 bytes = 1024 * 1024 bytes
const val MAX_ATTACHMENT_SIZE: Int = MAX_ATTACHMENT_SIZE_MB * 1048576

fun <T : PsiFile> T.applyCodeStyle(project: Project): T {
  // Reformats this file in place and returns the same instance so calls can be chained.
  CodeStyleManager.getInstance(project).reformat(this)
  return this
}

internal fun Project.getTextEditor(): Editor? =
  FileEditorManager.getInstance(this).selectedTextEditor

/** The selected text editor of [project] (callers use both forms). */
@JvmName("selectedTextEditor")
internal fun getTextEditor(project: Project): Editor? = project.getTextEditor()

internal fun Project.getFileEditor(): FileEditor? =
  FileEditorManager.getInstance(this).selectedEditor

internal fun VirtualFile.getPsiFile(project: Project): PsiFile? =
  PsiManager.getInstance(project).findFile(this)

/** [VirtualFile.getPsiFile] in call form. */
@JvmName("psiFileOf")
internal fun getPsiFile(file: VirtualFile, project: Project): PsiFile? = file.getPsiFile(project)

internal fun VirtualFile.getPsiDirectory(project: Project): com.intellij.psi.PsiDirectory? =
  PsiManager.getInstance(project).findDirectory(this)

internal fun VirtualFile.isTooLargeForAttachment(): Boolean {
  // Strictly greater, so a file of exactly MAX_ATTACHMENT_SIZE bytes is still allowed.
  return length > MAX_ATTACHMENT_SIZE
}

fun showAttachmentTooLargeError(project: Project?, failedFileNames: List<String> = emptyList()) {
  val message =
    SmlBundle
      .message("sml.studiobot.timeline.attachmentSizeLimit.dialog.description", MAX_ATTACHMENT_SIZE_MB)
      .let { base ->
        if (failedFileNames.isEmpty()) {
          base
        } else {
          val bulletPrefix = "\n\u2022 "
          // The prefix puts a bullet before the first name too, e.g. ["a", "b"] becomes "\n• a\n•
          // b" after the base message.
          val nameList = failedFileNames.joinToString(prefix = bulletPrefix, separator = bulletPrefix)
          base + nameList
        }
      }

  Messages.showErrorDialog(
    project,
    message,
    SmlBundle.message("sml.studiobot.timeline.attachmentSizeLimit.dialog.title")
  )
}

fun showImageAttachFailedError(failedImages: List<ImageAttachment>, project: Project?) {
  val bulletPrefix = "\n\u2022 "
  Messages.showErrorDialog(
    project,
    SmlBundle.message("sml.studiobot.timeline.imageAttachFailed.dialog.description") +
    failedImages
      .map { (it.path?.name ?: "Unknown image path") }
      .joinToString(separator = bulletPrefix, prefix = bulletPrefix),
    SmlBundle.message("sml.studiobot.timeline.imageAttachFailed.dialog.title")
  )
}

/**
 * Returns the virtual file of the currently edited file.
 */
internal fun Project.getCurrentEditorFile(): VirtualFile? {
  // Falls back to the selected editor's file when there is no selected text editor or its document
  // maps to no file.
  return getTextEditor()?.document?.let {
    FileDocumentManager.getInstance().getFile(it)
  } ?: getFileEditor()?.file
}

/**
 * Returns the PSI element of the currently edited file.
 */
internal fun Project.getCurrentEditorPsiFile(): PsiFile? = getCurrentEditorFile()?.getPsiFile(this)

/**
 * An empty type list accepts every module. Otherwise a module must have at least one source root
 * of every listed type, not just one of them.
 */
fun getModuleFilter(requiredSourceRootTypes: List<JpsModuleSourceRootType<*>>): (Module) -> Boolean {
  return { module ->
    requiredSourceRootTypes.isEmpty() || requiredSourceRootTypes.all {
      ModuleRootManager.getInstance(module).getSourceRoots(it).isNotEmpty()
    }
  }
}

/**
 * Returns the "current" module(s) (in a best-effort manner) and possible related
 * modules.
 * The "current" modules are those that are associated with source roots of
 * the specified types, if any are provided.
 *
 * The current module is determined quite loosely:
 * - The module of the given file.
 * - The module of the currently edited file.
 * - The module of any of the most recent opened editor file in the past.
 * - The module of any of the currently opened editor files.
 *
 * The first module is the best guess for what is the "current module" and relations are
 * obtained using information from the Android plugin.
 */
@Suppress("unused")
fun Project.getCurrentModules(
  targetFile: PsiFile? = null,
  requiredSourceRootTypes: List<JpsModuleSourceRootType<*>> = emptyList()
): List<Module> {
  // No current module means no result at all, even if linked modules could exist.
  val module = this.getCurrentModule(targetFile, requiredSourceRootTypes) ?: return emptyList()
  val plugins = AndroidPluginServices.current()
  // Null when the Android plugin services are absent, leaving only the selected module.
  val linkedModules = plugins?.getLinkedModules(module)

  // Place selected module first.
  return listOf(module) +
         // Exclude the module itself
         (linkedModules?.toList()?.filter { it != module } ?: emptyList())
}


/**
 * Returns the "current" module.
 * The "current" modules are those that are associated with source roots of
 * the specified types, if any are provided.
 *
 * See also: getCurrentModules
 */
fun Project.getCurrentModule(
  targetFile: PsiFile? = null,
  requiredSourceRootTypes: List<JpsModuleSourceRootType<*>>
): Module? {
  return this.getCurrentModule(targetFile, getModuleFilter(requiredSourceRootTypes))
}

/**
 * Returns the "current" module.
 * The "current" module is the first one found that passes the given [moduleFilter].
 *
 * See also: getCurrentModules
 */
internal fun Project.getCurrentModule(
  targetFile: PsiFile? = null,
  moduleFilter: (Module) -> Boolean = { true }
): Module? {
  // The module of the given file.
  targetFile?.let {
    // A match returns from the whole function; a null module, or one the filter rejects, falls
    // through via return@let to the next source instead of ending the search.
    return this.getModuleForFile(targetFile.virtualFile, moduleFilter) ?: return@let
  }

  // The module of the currently edited file.
  getCurrentEditorFile()?.let {
    return this.getModuleForFile(it, moduleFilter) ?: return@let
  }

  // The module of any of the most recent opened editor file in the past.
  val editorHistoryManager = EditorHistoryManager.getInstance(this)
  val files = editorHistoryManager.fileList
  files.reversed().forEach {
    // Walks the history from its last entry backwards, so the file nearest the end is tried first;
    // the first file whose module passes the filter ends the whole function.
    return this.getModuleForFile(it, moduleFilter) ?: return@forEach
  }

  // The module of any of the currently opened editor files.
  FileEditorManager.getInstance(this).openFiles.forEach {
    // Last resort after the explicit file, the current editor and the history have all failed the
    // filter.
    return this.getModuleForFile(it, moduleFilter) ?: return@forEach
  }

  // Null when no candidate file has a module that passes the filter.
  return null
}

private fun Project.getModuleForFile(file: VirtualFile?, moduleFilter: (module: Module) -> Boolean = { true}): Module? {
  // A null file, or a module rejected by the filter, gives null so the caller moves on to its next
  // source of files.
  return ModuleUtilCore.findModuleForFile(file ?: return null, this)?.takeIf(moduleFilter)
}

/**
 * Sets the [presentation] state based on the given [BotToolWindowHeaderActionState].
 */
internal fun Presentation.updateFromState(state: BotToolWindowHeaderActionState) {
  when (state) {
    BotToolWindowHeaderActionState.Invisible -> setEnabledAndVisible(false)
    // Shown but greyed out, unlike Invisible, which hides the action.
    BotToolWindowHeaderActionState.Disabled -> {
      setVisible(true)
      setEnabled(false)
    }
    BotToolWindowHeaderActionState.Enabled -> setEnabledAndVisible(true)
  }
}

/**
 * Checks if the shortcut triggered by this [KeyEvent] is bound to the paste action.
 */
internal fun KeyEvent.isPasteShortcutPressed(): Boolean {
  if (this.type != KeyEventType.KeyDown) return false
  // Only key-down events count, so one press cannot match twice; the false flag builds the stroke
  // for a press, not a release.
  val eventKeyStroke = KeyStroke.getKeyStroke(
    this.key.nativeKeyCode,
    this.toAwtKeyEventModifiers(),
    false
  )

  val keymap = KeymapManager.getInstance().activeKeymap
  val actionIds = keymap.getActionIds(eventKeyStroke)

  // Any of the three paste action IDs counts, since a keymap may bind the stroke to any of them.
  return actionIds.any { it == IdeActions.ACTION_PASTE || it == IdeActions.ACTION_EDITOR_PASTE || it == IdeActions.ACTION_EDITOR_PASTE_SIMPLE }
}

/**
 * Converts a [KeyEvent] into the AWT modifier flags used by `java.awt.event.KeyEvent`.
 */
internal fun KeyEvent.toAwtKeyEventModifiers(): Int {
  // Uses the extended *_DOWN_MASK flags, which KeyStroke.getKeyStroke and keymap lookups compare
  // against.
  var mods = 0
  if (this.isCtrlPressed) mods = mods or InputEvent.CTRL_DOWN_MASK
  if (this.isMetaPressed) mods = mods or InputEvent.META_DOWN_MASK
  if (this.isAltPressed) mods = mods or InputEvent.ALT_DOWN_MASK
  if (this.isShiftPressed) mods = mods or InputEvent.SHIFT_DOWN_MASK
  return mods
}

/**
 * Combines two state flows and transforms their values with a provided [transformer] function.
 *
 * The resulting flow's initial value is computed using the transformation function on the current
 * values of the input flows, ensuring the transformed initial value isn't derived from the default
 * value of the resulting flow.
 */
internal fun <T1, T2, TR> combineStateIn(
  coroutineScope: CoroutineScope,
  stateFlow1: StateFlow<T1>,
  stateFlow2: StateFlow<T2>,
  sharingStarted: SharingStarted = SharingStarted.Eagerly,
  transformer: (T1, T2) -> TR
) =
  combine(stateFlow1, stateFlow2) { value1, value2 -> transformer(value1, value2) }
    .stateIn(
      coroutineScope,
      sharingStarted,
      transformer(stateFlow1.value, stateFlow2.value)
    )

/**
 * Combines three state flows and transforms their values with a provided [transformer] function.
 *
 * The resulting flow's initial value is computed using the transformation function on the current
 * values of the input flows, ensuring the transformed initial value isn't derived from the default
 * value of the resulting flow.
 */
internal fun <T1, T2, T3, TR> combineStateIn(
  coroutineScope: CoroutineScope,
  stateFlow1: StateFlow<T1>,
  stateFlow2: StateFlow<T2>,
  stateFlow3: StateFlow<T3>,
  sharingStarted: SharingStarted = SharingStarted.Eagerly,
  transformer: (T1, T2, T3) -> TR
) =
  combine(stateFlow1, stateFlow2, stateFlow3) { value1, value2, value3 ->
    transformer(value1, value2, value3)
  }
    .stateIn(
      coroutineScope,
      sharingStarted,
      transformer(stateFlow1.value, stateFlow2.value, stateFlow3.value)
    )

/**
 * Combines four state flows and transforms their values with a provided [transformer] function.
 *
 * The resulting flow's initial value is computed using the transformation function on the current
 * values of the input flows, ensuring the transformed initial value isn't derived from the default
 * value of the resulting flow.
 */
internal fun <T1, T2, T3, T4, TR> combineStateIn(
  coroutineScope: CoroutineScope,
  stateFlow1: StateFlow<T1>,
  stateFlow2: StateFlow<T2>,
  stateFlow3: StateFlow<T3>,
  stateFlow4: StateFlow<T4>,
  sharingStarted: SharingStarted = SharingStarted.Eagerly,
  transformer: (T1, T2, T3, T4) -> TR
) =
  combine(stateFlow1, stateFlow2, stateFlow3, stateFlow4) { value1, value2, value3, value4 ->
    transformer(value1, value2, value3, value4)
  }
    .stateIn(
      coroutineScope,
      sharingStarted,
      transformer(stateFlow1.value, stateFlow2.value, stateFlow3.value, stateFlow4.value)
    )

val ModelConfig.Id: ModelId
  get() = when (val modelId = id) {
    // A null id selects the provider's default model; any id, even empty, makes a custom model
    // with the provider name.
    null -> ModelId.Default(providerClass)
    else -> ModelId.Custom(providerClass, providerName, modelId)
  }

/** [Id], as a function. */
@JvmName("idOf") fun ModelConfig.getId(): ModelId = Id

fun ModelConfig.getInfo(): ModelInfo =
  Id.let {
    // A missing display name falls back to "Default Model" for default models, or to the raw id
    // for custom ones.
    ModelInfo(it, displayName ?: getFallbackDisplayName(it))
  }

fun CompletionModel.getInfo(): ModelInfo = ModelInfo(id, displayName)

private fun getFallbackDisplayName(modelId: ModelId) = when (modelId) {
  is ModelId.Default -> "Default Model"
  is ModelId.Custom -> modelId.id
}
