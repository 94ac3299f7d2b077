package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.npa.import_.MigrationProfile
import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.vfs.VirtualFile

/** What the user chose on the import entry of the new-project wizard. */
class ImportProjectEntryModel {
  var selectedPath: String? by mutableStateOf(null)
  /** The kind of the selected source project; null while none is selected or it is not one the import knows. */
  var migrationProfile: MigrationProfile? by mutableStateOf(null)
  var interactivityMode: InteractivityMode by mutableStateOf(InteractivityMode.AUTONOMOUS)
  var validationStrategy: ValidationStrategy by mutableStateOf(ValidationStrategy.BUILD_AND_RUN)
  val customInstructionsState = TextFieldState()
  val imageAttachments = mutableStateListOf<Attachment.Image>()
  val userSkillDirectories = mutableStateListOf<UserSkillAttachment>()
  var selectedModel: ModelApi? by mutableStateOf(null)
  var isShowingTip: Boolean by mutableStateOf(true)
    private set

  fun tipDismissed() {
    isShowingTip = false
  }
}

/** Detects the kind of the project in [folder] for [entry]; a folder of no known kind leaves no profile. */
fun importProjectFolder(folder: VirtualFile, entry: ImportProjectEntry) {
  entry.uiModel.migrationProfile = MigrationProfileRegistry.detectMigrationProfile(folder.path).takeIf { it != MigrationProfileRegistry.GENERIC }
}
