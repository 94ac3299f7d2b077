/*
 * Edits a journey XML file through its DOM model, one write operation per suspend method: the
 * name, the description and the ordered list of actions. Each method looks up the root DOM element
 * through a smart pointer to the PSI file, then calls writeAction inside readAndWriteAction, which
 * runs the change as a named write command. When the file is missing or has no journey root, the
 * read part returns value(null) and nothing is written. Before most edits, xml:space="preserve" is
 * set on the parent element unless a flag turns this off, and most commands are marked global for
 * undo.
 */
package com.android.studio.ml.journeys

import com.android.annotations.concurrency.AnyThread
import com.android.annotations.concurrency.WorkerThread
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.application.readAndWriteAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.xml.XmlFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.util.xml.DomManager

/*
    This class modifies the journey file's PSI/DOM elements and doesn't update the UI.

    Every modification runs inside a read-and-write action as a write command on the
    project. This class only does XML modifications to the file.
*/

@Suppress("UnstableApiUsage")
class XmlTagUpdater(
    private val project: Project,
    file: VirtualFile,
) {

  private val domManager: DomManager = DomManager.getDomManager(project)
  /**
   * Built once under a read lock; the smart pointer survives reparses of the file, and the
   * property is null when the file is not XML.
   */
  private val filePointer: SmartPsiElementPointer<XmlFile>? = runReadAction {
    (PsiManager.getInstance(project).findFile(file) as? XmlFile)?.let {
      SmartPointerManager.getInstance(project).createSmartPsiElementPointer(it)
    }
  }

  @WorkerThread
  suspend fun updateJourneyName(text: String) {
    readAndWriteAction {
      // The DOM lookup happens in the read part, so a missing root falls through to value(null)
      // without opening a write command.
      getRootDom()?.let { root ->
        writeAction(this, project, "Setting attribute of ${root.name}") {
          // A global command is not tied to a single document's undo stack.
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          root.name.value = text
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun updateJourneyDescription(text: String) {
    readAndWriteAction {
      getDescriptionDom()?.let { descriptionDom ->
        writeAction(this, project, "Setting value of ${descriptionDom.value}") {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          // Preserve must be set before the text is written so the new value's whitespace is kept.
          descriptionDom.ensureDescriptionSpacePreserve()
          descriptionDom.value = text
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun addNewActionToFile(text: String) {
    readAndWriteAction {
      getActionsDom()?.let { actionsDom ->
        writeAction(this, project, "Adding action $text") {
          actionsDom.ensureActionsSpacePreserve()
          // Appends a new action at the end of the list with the given text.
          actionsDom.addAction().value = text
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun updateEmptyOrAddNewActionToFile(text: String) {
    readAndWriteAction {

      getActionsDom()?.let { actionsDom ->
        writeAction(this, project, "Updating or adding action $text") {
          // Trace of the lookup below: with values ["a","",""], the reversed list is ["","","a"]
          // and the first non-blank index is 2, so items[3-2]=items[1] is reused. With ["",""] the
          // index is -1, so items[0] is reused. With ["a"] the index is 0, and with no items at
          // all the list is empty; both cases add a new action.
          actionsDom.ensureActionsSpacePreserve()

          // Reuse the first empty action after the last non-empty one (or the first action when
          // all are empty); add a new one when the last action has content or there are none.
          val allActionsAreEmpty =
              actionsDom.items.reversed().indexOfFirst { it.value.isNotBlank() }.let { index ->
                if (index != 0 && actionsDom.items.isNotEmpty()) {

                  val actionTag =
                      actionsDom.items[if (index < 0) 0 else actionsDom.items.size - index]

                  // Actions with empty content can be edited.
                  actionsDom.ensureActionsSpacePreserve()
                  actionTag.value = text
                  false
                } else {
                  true
                }
              }

          // It's possible that there's no action or no empty action tag found.
          if (allActionsAreEmpty) {
            actionsDom.addAction().apply { value = text }
          }
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun addNewActionToFileAt(index: Int) {
    readAndWriteAction {
      getActionsDom()?.let { actionsDom ->
        writeAction(this, project, "Adding action at $index") {
          actionsDom.ensureActionsSpacePreserve()
          // Inserts a blank action at index, shifting later actions down one place.
          actionsDom.addAction(index).value = ""
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun updateActionTagValue(row: Int, text: String) {
    readAndWriteAction {
      // row is read before the write starts; an index outside items throws and aborts the whole
      // action.
      getActionsDom()?.let { action ->
        val actionTag = action.items[row]
        writeAction(this, project, "Setting value of ${actionTag.value}") {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          action.ensureActionsSpacePreserve()
          actionTag.value = text
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun removeAction(row: Int) {
    readAndWriteAction {
      getActionsDom()?.let { action ->
        val actionTag = action.items[row]
        writeAction(this, project, "Deleting action ${actionTag.value}") {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          actionTag.undefine()
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun mergeActionWithNext(row: Int, itemText: String) {
    readAndWriteAction {
      getActionsDom()?.let { action ->
        val nextActionIndex = row + 1

        val actionTag = action.items[row]
        // row+1 must exist. The merged text is itemText followed by the next action's value, for
        // example "Tap " and "OK" give "Tap OK", and then the next tag is removed.
        val actionTagToBeDeleted = action.items[nextActionIndex]

        writeAction(
            this,
            project,
            "Merging action ${actionTag.value} with action ${actionTagToBeDeleted.value}",
        ) {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          action.ensureActionsSpacePreserve()

          actionTag.value = itemText + actionTagToBeDeleted.value
          actionTagToBeDeleted.undefine()
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun mergeActionWithPrevious(row: Int, itemText: String) {
    readAndWriteAction {
      getActionsDom()?.let { action ->
        val previousActionIndex = row - 1

        val actionTag = action.items[row]
        // row must be at least 1. The previous tag keeps its text with itemText appended, and the
        // tag at row is removed.
        val actionTagToBeDeleted = action.items[previousActionIndex]

        writeAction(
            this,
            project,
            "Merging action action ${actionTagToBeDeleted.value} with action ${actionTag.value}",
        ) {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          action.ensureActionsSpacePreserve()

          actionTagToBeDeleted.value = actionTagToBeDeleted.value + itemText
          actionTag.undefine()
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun splitAction(itemIndex: Int, textBefore: String, textAfter: String) {
    readAndWriteAction {
      getActionsDom()?.let { action ->
        val actionTag = action.items[itemIndex]

        writeAction(this, project, "Splitting action ${actionTag.value}") {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          action.ensureActionsSpacePreserve()

          actionTag.value = textBefore
          // The tail goes into a new tag directly after the split one, so the order becomes
          // textBefore then textAfter.
          action.addAction(itemIndex + 1).value = textAfter
        }
      } ?: value(null)
    }
  }

  @WorkerThread
  suspend fun moveAction(currentIndex: Int, newIndex: Int) {
    readAndWriteAction {
      getActionsDom()?.let { action ->
        writeAction(this, project, "Moving Action") {
          CommandProcessor.getInstance().markCurrentCommandAsGlobal(project)
          action.ensureActionsSpacePreserve()

          // The value is captured before removal. newIndex then refers to the shortened list, so
          // moving index 0 to 2 in [a,b,c] gives [b,c] and then [b,c,a].
          val currentActionTextValue = action.items[currentIndex].value

          // Delete the current action
          action.items[currentIndex].undefine()

          // Add the action in the new index.
          action.addAction(newIndex).value = currentActionTextValue
        }
      } ?: value(null)
    }
  }

  @AnyThread
  @RequiresWriteLock
  private fun ActionsDomElement.ensureActionsSpacePreserve() {
    // When the flag is on, the attribute is left as it is.
    if (StudioFlags.JOURNEYS_WITH_GEMINI_EDITOR_DISABLE_XML_SPACE_PRESERVE.get()) return

    // The attribute is written only when it differs, so no unneeded change is made to the file.
    if (this.xmlSpace.value != "preserve") {
      this.xmlSpace.value = "preserve"
    }
  }

  @AnyThread
  @RequiresWriteLock
  private fun DescriptionDomElement.ensureDescriptionSpacePreserve() {
    if (StudioFlags.JOURNEYS_WITH_GEMINI_EDITOR_DISABLE_XML_SPACE_PRESERVE.get()) return

    if (this.xmlSpace.value != "preserve") {
      this.xmlSpace.value = "preserve"
    }
  }

  /**
   * Null when the pointer is gone or the file is not registered as a JourneyDomElement file.
   */
  private fun getRootDom() =
      getXmlFile()?.let { psiFile ->
        domManager.getFileElement(psiFile, JourneyDomElement::class.java)?.rootElement
      }

  private fun getDescriptionDom() = getRootDom()?.description

  private fun getActionsDom() = getRootDom()?.actions

  private fun <T> writeAction(
      readAndWriteScope: ReadAndWriteScope,
      project: Project,
      commandName: @NlsContexts.Command String,
      block: () -> T,
  ): ReadResult<T>? {
    // Both branches run block as a write command named commandName in the caller's scope. Only a
    // file that has a document gets the withJourneyModification wrapper. The ReadResult is handed
    // back to readAndWriteAction.
    val document = getXmlFile()?.fileDocument
    return if (document != null) {
      readAndWriteScope.writeCommandAction(project, commandName) {
        withJourneyModification(document) { block() }
      }
    } else {
      readAndWriteScope.writeCommandAction(project, commandName) { block() }
    }
  }

  /**
   * Null when no XML file was found at construction or the pointed-to element is no longer valid.
   */
  private fun getXmlFile(): XmlFile? = filePointer?.element
}
