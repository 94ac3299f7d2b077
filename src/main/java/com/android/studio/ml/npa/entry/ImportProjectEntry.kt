/*
 * Collects a source project folder, a migration style, a validation strategy, free-text
 * instructions, image and skill attachments and, optionally, a model, and turns them into settings
 * for the new-project wizard. The Compose details view writes every choice into the shared
 * `uiModel`, and `canGoForward` watches that model's migration profile. When the wizard proceeds,
 * `onProceeding` reads the same model to fill `NewProjectModel`: application name, package, source
 * type, a composed agent prompt, model id and attachments. `onShowing` clears the prompt,
 * attachments and import path on the wizard model. A top-level helper finds skills in a chosen
 * folder and its direct subfolders.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.TextAreaImageAttachments
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.loadPainterAsyncFlow
import com.android.studio.ml.bot.ui.compose.timeline.toPainterStateFlow
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.model.SourceProjectType
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.controller.LocalSelectionHandler
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFileManager
import icons.StudioIconsCompose
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography

/**
 * UI entry step to pick a source app (iOS or React Native) and an interactivity mode.
 */
public class ImportProjectEntry : ChooseAndroidProjectEntry {

  /**
   * Single holder of all form state, shared by the composables (which write it as the user
   * interacts) and by `onProceeding` (which reads it to build the wizard model); `onShowing` does
   * not reset it.
   */
  val uiModel = ImportProjectEntryModel()

  /**
   * Forward navigation is enabled only while the model holds a migration profile; a selected
   * folder without a profile shows the invalid-folder error below instead.
   */
  public override val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.migrationProfile != null
  }

  @Composable
  public override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
    ProjectEntryListCell(
      "Migrate to New Project\u2026",
      StudioIconsCompose.StudioBot.genericAiAction,
      isSelected,
      isFocused
    )
  }

  @Composable
  public override fun AndroidProjectEntryDetails(): Unit {
    // Remembered so the long form keeps its scroll position across recompositions.
    val scrollState = rememberScrollState()

    Box(
      Modifier
        .fillMaxSize()
        .padding(24.dp),
      contentAlignment = Alignment.TopStart
    ) {
      Column(
        Modifier
          .verticalScroll(scrollState)
          .fillMaxWidth(),
        horizontalAlignment = Alignment.Start
      ) {
        GroupHeader("Project Repository")

        Spacer(Modifier.height(16.dp))

        Text(
          "Select a project directory to migrate to Android using Gemini.",
          color = JewelTheme.globalColors.text.info
        )

        Spacer(Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
          // Coroutine scope bound to this composition; work launched from it is cancelled when the
          // composable leaves the composition.
          val scope = rememberCoroutineScope()
          OutlinedButton(onClick = {
            val descriptor = FileChooserDescriptor(false, true, false, false, false, false)
              .withTitle("Select Project Folder")
            val virtualFile = FileChooser.chooseFile(descriptor, null, null)
            if (virtualFile != null) {
              // The path is stored before the import work starts, so the path label and the
              // detection row appear at once; until a profile is present that row shows the
              // invalid-folder error.
              uiModel.selectedPath = virtualFile.path
              scope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher so folder inspection stays off the UI thread; it
                // receives this entry as its second argument.
                importProjectFolder(virtualFile, this@ImportProjectEntry)
              }
            }
          }) {
            Text("Select Project Folder")
          }

          Spacer(Modifier.width(12.dp))

          val path = uiModel.selectedPath
          if (path == null) {
            Text("No folder selected", color = JewelTheme.globalColors.text.info)
          } else {
            // A weight with fill = false lets a long path shrink and end in an ellipsis instead of
            // pushing the row wider than the remaining space.
            Text(path, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
          }
        }

        // Display Detected Project Type
        val selectedPathLocal = uiModel.selectedPath
        // Shown only after a folder was chosen; the profile then decides between the error text
        // and the detected type.
        if (selectedPathLocal != null) {
          Spacer(Modifier.height(8.dp))
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (uiModel.migrationProfile == null) {
              Icon(key = AllIconsKeys.General.Error, contentDescription = "Error")
              Spacer(Modifier.width(6.dp))
              Text("Invalid folder. Please select a valid iOS or React Native project.", color = JewelTheme.globalColors.text.error)
            } else {
              Icon(key = AllIconsKeys.General.InspectionsOK, contentDescription = "Success")
              Spacer(Modifier.width(6.dp))
              // The `!!` relies on the null check in the enclosing if, which routed here only
              // because `migrationProfile` was non-null on that read.
              val typeName = uiModel.migrationProfile!!.displayName
              Text("Detected project type: $typeName", color = JewelTheme.globalColors.text.info)
            }
          }
        }

        Spacer(Modifier.height(32.dp))

        GroupHeader("Migration Strategy")

        Spacer(Modifier.height(8.dp))

        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // One radio row per mode; selecting writes the mode into the model, and `onProceeding`
          // later turns it into mode-specific prompt text.
          InteractivityMode.entries.forEach { mode ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
              RadioButtonRow(
                text = mode.displayName,
                selected = uiModel.interactivityMode == mode,
                onClick = { uiModel.interactivityMode = mode },
              )

              // Description indented to align with text (accounting for radio button size)
              Text(
                text = mode.description,
                color = JewelTheme.globalColors.text.info,
                style = JewelTheme.typography.small,
                modifier = Modifier.padding(start = 28.dp),
              )
            }
          }
        }

        Spacer(Modifier.height(32.dp))

        GroupHeader("Validation Strategy")

        Spacer(Modifier.height(8.dp))

        Column(
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // One radio row per strategy; only its display name and description reach the prompt,
          // via the validation section built in `onProceeding`.
          ValidationStrategy.entries.forEach { strategy ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
              RadioButtonRow(
                text = strategy.displayName,
                selected = uiModel.validationStrategy == strategy,
                onClick = { uiModel.validationStrategy = strategy },
              )

              // Description indented to align with text (accounting for radio button size)
              Text(
                text = strategy.description,
                color = JewelTheme.globalColors.text.info,
                style = JewelTheme.typography.small,
                modifier = Modifier.padding(start = 28.dp),
              )
            }
          }
        }

        Spacer(Modifier.height(24.dp))

        // Modern Composer Card
        Column(
          Modifier
            .fillMaxWidth(),
          horizontalAlignment = Alignment.Start,
        ) {
          // Separate scope used to load image previews for attachments added through the button
          // below.
          val scope = rememberCoroutineScope()
          Column(
            Modifier
              .fillMaxWidth()
              .widthIn(max = 600.dp)
              .border(1.dp, JewelTheme.textAreaStyle.colors.border, RoundedCornerShape(4.dp))
              .background(JewelTheme.textAreaStyle.colors.background, RoundedCornerShape(4.dp))
              .padding(4.dp)
          ) {
            // Bound to the model's text state; `onProceeding` appends this text as an extra prompt
            // section only when it is not blank.
            TextArea(
              state = uiModel.customInstructionsState,
              modifier = Modifier.fillMaxWidth().height(118.dp),
              placeholder = {
                Text("What can I help with?", color = JewelTheme.textAreaStyle.colors.placeholder)
              },
              undecorated = true,
            )

            // Removal is by index, so the chip positions must match the order of
            // `uiModel.imageAttachments`.
            TextAreaImageAttachments(
              uiModel.imageAttachments,
              { index -> uiModel.imageAttachments.removeAt(index) }
            )

            // Each chip stands for one chosen folder; removing it drops every skill found in that
            // folder.
            TextAreaSkillAttachments(
              uiModel.userSkillDirectories,
              onRemoveSkill = { index -> uiModel.userSkillDirectories.removeAt(index) },
              modifier = Modifier.padding(vertical = 4.dp)
            )

            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // Image attachment button
              ActionButton(
                onClick = {
                  val descriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor()
                  val selectedFiles =
                    FileChooser.chooseFiles(
                      descriptor.withExtensionFilter("Image files", "jpg", "jpeg", "png", "webp"), null, null)
                  for (selectedFile in selectedFiles) {
                    // Each chosen file becomes an image attachment holding its path and a painter
                    // flow loaded asynchronously in `scope`; `onProceeding` later turns the path
                    // back into a virtual file.
                    val path = selectedFile.toNioPath()
                    val painterStateFlow = loadPainterAsyncFlow(path).toPainterStateFlow(scope)
                    uiModel.imageAttachments += Attachment.Image(path, painterStateFlow)
                  }
                },
              ) {
                Icon(AllIconsKeys.General.Add, contentDescription = "Attach a file")
              }

              ActionButton(
                onClick = {
                  val descriptor = FileChooserDescriptor(false, true, false, false, false, false)
                    .withTitle("Select Skills Directory")
                  val virtualFile = FileChooser.chooseFile(descriptor, null, null)
                  if (virtualFile != null) {
                    val selectedDir = File(virtualFile.path)
                    // Looks in the folder itself and its direct subfolders only; if none has a
                    // `SKILL.md`, the user gets an info message and no chip is added.
                    val skills = findSkillDirectories(selectedDir)
                    if (skills.isNotEmpty()) {
                      // The whole folder is kept as one attachment; picking the same folder twice
                      // gives two chips, and duplicates are removed only when skills are flattened
                      // in `onProceeding`.
                      uiModel.userSkillDirectories += UserSkillAttachment(selectedDir, skills)
                    } else {
                      Messages.showInfoMessage(
                        "No skills found in the selected directory.",
                        "Attach Skills"
                      )
                    }
                  }
                },
              ) {
                Icon(AllIconsKeys.Nodes.Plugin, contentDescription = "Attach skills")
              }
            }
          }

          Spacer(Modifier.height(8.dp))

          // Model Picker Row - Aligned to right/bottom
          Row(
            Modifier
              .fillMaxWidth()
              .widthIn(max = 600.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Without this flag no picker is shown, so nothing here changes
            // `uiModel.selectedModel`.
            if (StudioBotFlags.getInstance().areExternalModelsEnabled()) {
              val scope = rememberCoroutineScope()
              // Keyed on the scope, so the controller is built once per composition scope; its
              // selection handler writes each chosen model into `uiModel.selectedModel`, which
              // `onProceeding` turns into a model id.
              val modelPickerController = remember(scope) {
                ModelPickerController(
                  null,
                  scope,
                  LocalSelectionHandler { uiModel.selectedModel = it },
                  { StudioBotSettings.getInstance() },
                  ModelApiProvider.EP_NAME.extensionList,
                  { ModelSetManager.getInstance() },
                  searchForExternalModelsInLoadedPlugins = true,
                )
              }
              // Collecting the controller's state flow recomposes the picker on each emission.
              val modelPickerUiState by modelPickerController.uiState.collectAsState()
              ModelPicker(modelPickerUiState, null, { event ->
                // Allow model picker to do its internal state updates
                modelPickerController.handleEvent(event)
              })
            }
          }

          // The banner stays until its dismiss callback tells the model the tip was dismissed.
          if (uiModel.isShowingTip) {
            Spacer(Modifier.height(16.dp))
            TipsAndTricksBanner(
              Modifier.fillMaxWidth().widthIn(max = 600.dp),
              { uiModel.tipDismissed() },
            )
          }
        }
      }
    }
  }

  @Composable
  private fun TextAreaSkillAttachments(
    skills: List<UserSkillAttachment>,
    onRemoveSkill: (Int) -> Unit,
    modifier: Modifier = Modifier,
  ) {
    // Emits nothing for an empty list, so the composer adds no padded empty row.
    if (skills.isEmpty()) return
    FlowRow(
      modifier = modifier.testTag("SkillAttachments").fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // The index passed back matches the position in `uiModel.userSkillDirectories`, which the
      // removal lambda uses directly.
      skills.forEachIndexed { i, skill ->
        SkillAttachment(skill, { onRemoveSkill(i) })
      }
    }
  }

  @Composable
  private fun SkillAttachment(attachment: UserSkillAttachment, onRemove: () -> Unit, modifier: Modifier = Modifier) {
    // The chip shows only the folder name and skill count, e.g. "skills (3 skills)", so the
    // tooltip carries the full absolute path.
    Tooltip(
      tooltip = {
        Text(text = attachment.directory.absolutePath)
      },
    ) {
      // Clicking the chip body does nothing; only the close button inside removes the attachment.
      Chip(
        onClick = {  },
        modifier = modifier,
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          Icon(
            StudioIconsCompose.StudioBot.genericAiAction,
            null,
            Modifier.size(16.dp),
          )

          Text("${attachment.directory.name} (${attachment.skills.size} skills)", style = JewelTheme.typography.medium)

          IconButton(
            onClick = onRemove,
            modifier = Modifier.size(16.dp),
          ) {
            Icon(key = AllIconsKeys.General.Close, contentDescription = "Close")
          }
        }
      }
    }
  }

  override fun onProceeding(
    newProjectModuleModel: NewProjectModuleModel,
    model: NewProjectModel,
  ) {
    // The starter template is looked up by the name held in the flag; if no template matches, the
    // no-activity template is used.
    val starterTemplate =
      TemplateResolver.allTemplates.find { it.name == StudioFlags.NPW_AI_STARTER_TEMPLATE.get() }

    // Set before any early return, so the template is applied even when no profile or path is
    // available.
    newProjectModuleModel.newRenderTemplate.setNullableValue(starterTemplate ?: Template.NoActivity)

    // With no profile or no path the method stops here and the remaining wizard fields keep their
    // current values, e.g. the empty prompt left by `onShowing`.
    val profile = uiModel.migrationProfile ?: return
    val typeName = profile.displayName
    val frameworkNames = profile.frameworkNames

    val selectedSourcePath = uiModel.selectedPath ?: return
    val projectDir = File(selectedSourcePath)

    // Falls back to the folder name, e.g. a source at /work/MyApp gives the application name
    // "MyApp".
    val extractedName = profile.extractProjectName(projectDir)
      ?: projectDir.name

    model.applicationName.set(extractedName)

    // The package name is overwritten only when one could be extracted; otherwise the wizard keeps
    // its existing value.
    val extractedPackage = profile.extractPackageName(projectDir)
    if (extractedPackage != null) {
      model.packageName.set(extractedPackage)
    }

    // Location of the imported source inside the new project, relative to its root; it appears in
    // both the display text and the prompt.
    val sourceRelPath = ".migration/import/source"

    // Set migration state in the wizard model.
    model.importSourcePath.set(selectedSourcePath)
    // Matches the profile's project type against each known source type's import type; any other
    // value maps to UNKNOWN.
    model.sourceProjectType.set(when (profile.projectType) {
      SourceProjectType.IOS.importProjectType -> SourceProjectType.IOS
      SourceProjectType.REACT_NATIVE.importProjectType -> SourceProjectType.REACT_NATIVE
      else -> SourceProjectType.UNKNOWN
    })
    model.displayText.set("Port $typeName project from $sourceRelPath to Android")

    val rootSkillName = profile.rootSkillName

    // `trimIndent` strips the shared indentation; the image sentence appears only when images are
    // attached, otherwise a trailing blank line is left and removed by `trim` below.
    val newPrompt =
      """
      This is an empty Android skeleton project. The goal is to migrate an existing $typeName app, located in the $sourceRelPath directory at the root of this project to a fully functional Android application. You can use shell commands like find in that folder to locate the source code.
      To help, you have many built-in "skills" helping you with the migration, mapping $frameworkNames over to the corresponding modern Android APIs, androidx and Jetpack Compose. The `$rootSkillName` is the "root" skill which points to the overall process and the other skills.

      Make sure you consult the migration skills using the `ui_tools_skills` tool.

      Your first goal your should be to make a detailed plan from the feature specification. Make sure the plan references the feature spec sections and the relevant parts of the code. If something is not included in the plan it might not be done and the task will be a failure.
      Try to make the target Android app source code as similar to the $typeName app as possible (in terms of directory structure, preserving comments in the code, etc) -- unless it really goes against android conventions.
      When relevant, you can add comments that reference the original source code.

      In addition to making the code ported, you need to make sure it runs without crashes, and actually verify that it runs. You can use any testing means to your disposal to verify this including running the application and verifying the CUJs from the feature spec.

      We're not looking for pixel perfect reproduction of the UI; Android apps and $typeName apps are different. But you should preserve as much as possible -- e.g. the same colors for branding or for elements that do not impact the general Android design. You can diverge where a skilled developer would diverge between the $typeName and Android versions of the same app.

      - First ensure that a complete feature spect is generated. Then, elaborate a comprehensive plan that ensures that the migration is as close to the original as possible in terms of functionality. Do this before writing any code.
      - Be sure to not leave anything as placeholders; if you have to implement missing functionality from scratch if there isn't a corresponding library, so be it.
      - Be sure to comprehensively migrate all graphics, audio, localized strings, typography, colors, and other raw assets to the proper Android resources folder! You will have tools to assist with this.
      - You can progressively implement the feature but ensure the features are complete before finishing.

      ${if (uiModel.imageAttachments.isNotEmpty()) "I have attached a few representative images to assist in the migration." else ""}

    """
        .trimIndent()

    // Read once here; blank text is filtered out when the sections are assembled.
    val customInstructions = uiModel.customInstructionsState.text.toString()
    // The `when` has no else branch, so these two branches cover every interactivity mode;
    // AUTONOMOUS uses `trimIndent`, while GUIDED strips its `|` margins with `trimMargin`.
    val modeSpecificInstructions =
      when (uiModel.interactivityMode) {
        InteractivityMode.AUTONOMOUS ->
          """
          IMPORTANT: This is an AUTONOMOUS migration. Your goal is to complete the migration from start to finish with minimal interruptions.
          Only stop to ask questions if you encounter a critical blocker that prevents any further progress.
          Otherwise, make reasonable architectural decisions based on Android best practices and proceed with the port on autopilot."""
            .trimIndent()
        InteractivityMode.GUIDED ->
          """
          |IMPORTANT: This is a GUIDED migration. You must work collaboratively with the user.
          |After completing each significant part of the plan (e.g., after the initial analysis, after porting a specific feature or layer),
          |stop and ask the user for feedback or approval before proceeding to the next step.
          |If you are unsure about a design choice or how to map a specific $typeName concept to Android, ask the user for guidance.
        """
            .trimMargin()
      }
    // The mode section starts with the display name and description, followed by the mode-specific
    // instructions after a blank line.
    val modeText =
      "Migration Style: ${uiModel.interactivityMode.displayName}\n" +
        "${uiModel.interactivityMode.description}\n\n" +
        modeSpecificInstructions

    // Two lines: the strategy's display name, then its description.
    val validationMode =
      "Validation Strategy: ${uiModel.validationStrategy.displayName}\n${uiModel.validationStrategy.description}"

    // Sections that trim to empty are dropped, and the custom section is added only for non-blank
    // input; with custom text the prompt has four sections separated by blank lines, without it
    // three.
    val finalTexts =
      listOfNotNull(
        newPrompt.trim().takeIf { it.isNotEmpty() },
        modeText.trim().takeIf { it.isNotEmpty() },
        validationMode.trim().takeIf { it.isNotEmpty() },
        if (customInstructions.isNotBlank()) "Additional User Instructions:\n$customInstructions".trim() else null,
      )

    model.prompt.set(finalTexts.joinToString("\n\n"))

    // Set only when a model was picked and its config yields an id; otherwise the wizard's model
    // id is left unchanged.
    val selectedModelId = uiModel.selectedModel?.config?.let { config -> ModelId.getId(config) }
    if (selectedModelId != null) {
      model.modelId.set(selectedModelId.toString())
    }

    // Each image path is resolved to a virtual file; files that cannot be found are dropped by
    // `mapNotNull`, and the `!!` relies on every attachment created above carrying a path.
    model.imageAttachments.set(
      uiModel.imageAttachments.mapNotNull { attachment ->
        VirtualFileManager.getInstance().findFileByNioPath(attachment.path!!)
      }
    )
    // Skills from all attached folders are flattened into one list, and `distinct` passes a skill
    // found through two folders only once.
    model.userSkillDirectories.set(
      uiModel.userSkillDirectories.flatMap { it.skills }.distinct()
    )
  }

  /**
   * Clears the prompt, attachments and import path on the wizard model; the form state in
   * `uiModel` is kept, so earlier UI choices remain on screen.
   */
  override fun onShowing(model: NewProjectModel) {
    model.prompt.set("")
    model.imageAttachments.set(emptyList())
    model.userSkillDirectories.set(emptyList())
    model.importSourcePath.set("")
  }
}
/**
 * Scans a directory for potential skills.
 * A skill is a directory that contains a `SKILL.md` file.
 */
private fun findSkillDirectories(dir: File): List<Skill> {
  // A missing path or a plain file yields an empty list, which the caller reports as "No skills
  // found".
  if (!dir.exists() || !dir.isDirectory) return emptyList()

  val skills = mutableListOf<Skill>()

  // Check current directory
  val skillMdInCurrent = File(dir, "SKILL.md")
  // The chosen folder itself counts as a skill when it directly contains a `SKILL.md` file.
  if (skillMdInCurrent.exists() && skillMdInCurrent.isFile) {
    skills.add(initializeSkill(dir))
  }

  // Check subdirectories
  dir.listFiles()?.forEach { file ->
    if (file.isDirectory) {
      val skillMdInSub = File(file, "SKILL.md")
      if (skillMdInSub.exists() && skillMdInSub.isFile) {
        skills.add(initializeSkill(file))
      }
    }
  }

  // A root skill, if found, comes first, followed by subfolder skills.
  return skills
}
