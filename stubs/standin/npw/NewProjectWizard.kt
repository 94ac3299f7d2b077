// Stands in for the Android plug-in's new-project wizard: an entry of its first page (registered at
// `com.android.tools.idea.npw.projectEntry`) fills the wizard's model; Finish writes an empty Android project
// (Gradle files, manifest, app name), copies the source project of an import into `.migration/import/source`
// and the attached images into `input_images`, opens the project and hands the wizard's prompt to the
// project-import agent on the chosen model.
package standin.npw

import com.android.studio.ml.npa.entry.ImportProjectEntry
import com.android.studio.ml.npa.entry.importProjectFolder
import com.android.studio.ml.npa.import_.ImportProjectAgentV2
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationProxy
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import standin.ide.StandInIde

class NewProjectWizard(val entry: ChooseAndroidProjectEntry) {
  val model = NewProjectModel()
  private val moduleModel = NewProjectModuleModel()

  init {
    entry.onShowing(model)
  }

  /** What Finish made: the new project, and the import agent's conversation when the wizard had a prompt. */
  class Result(val project: Project, val conversation: ConversationProxy?)

  /** Goes on from the entry and makes the project under [parentDir]; the agent's turn runs in the background. */
  suspend fun finish(parentDir: Path): Result {
    check(entry.canGoForward.value) { "The entry does not let the wizard go on" }
    entry.onProceeding(moduleModel, model)
    // A new project goes into a new folder (the application's name, numbered when that folder is taken).
    val name = model.applicationName.get()
    val dir = Files.createDirectories(generateSequence(0) { it + 1 }.map { parentDir.resolve(if (it == 0) name else "$name$it") }.first { !Files.exists(it) })
    val pkg = model.packageName.get()
    write(dir, "settings.gradle.kts", "rootProject.name = \"${model.applicationName.get()}\"\ninclude(\":app\")\n")
    write(dir, "app/build.gradle.kts", "plugins { id(\"com.android.application\") }\n\nandroid {\n    namespace = \"$pkg\"\n}\n")
    write(dir, "app/src/main/AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n    <application android:label=\"@string/app_name\" />\n</manifest>\n")
    write(dir, "app/src/main/res/values/strings.xml", "<resources>\n    <string name=\"app_name\">${model.applicationName.get()}</string>\n</resources>\n")
    model.importSourcePath.get().takeIf { it.isNotEmpty() }?.let { copyTree(Path.of(it), dir.resolve(".migration/import/source")) }
    model.imageAttachments.get().forEachIndexed { i, file ->
      Files.copy(file.toNioPath(), Files.createDirectories(dir.resolve("input_images")).resolve("image_$i.${file.extension}"), StandardCopyOption.REPLACE_EXISTING)
    }
    val project = StandInIde.openProject(dir)
    val prompt = model.prompt.get().takeIf { it.isNotBlank() } ?: return Result(project, null)
    val models = ModelApiProvider.getModels()
    val chosen = models.firstOrNull { ModelId.getId(it.config).toString() == model.modelId.get() } ?: models.firstOrNull() ?: return Result(project, null)
    val conversation = ConversationManager.getInstance(project).createConversation(ImportProjectAgentV2.importAgentConfig)
    conversation.configureWith(chosen, RunConfig(), GenerationConfig.defaultForAgent())
    conversation.submitUserQuery(prompt, emptyList(), emptyList())
    return Result(project, conversation)
  }

  private fun write(dir: Path, path: String, text: String) {
    Files.writeString(Files.createDirectories(dir.resolve(path).parent).resolve(dir.resolve(path).fileName), text)
  }

  private fun copyTree(from: Path, to: Path) {
    Files.walk(from).use { paths ->
      paths.forEach { p -> val target = to.resolve(from.relativize(p).toString()); if (Files.isDirectory(p)) Files.createDirectories(target) else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING) }
    }
  }

  companion object {
    val EP_NAME = ExtensionPointName.create<ChooseAndroidProjectEntry>("com.android.tools.idea.npw.projectEntry")

    /**
     * The start's input line `newproject SOURCE [INSTRUCTIONS]`: "Migrate to New Project…" with the folder SOURCE picked
     * and INSTRUCTIONS typed, then Finish, the new project made next to [project]'s folder; prints what it made and did.
     */
    fun fromStart(project: Project, spec: String) {
      val entry = EP_NAME.extensionList.filterIsInstance<ImportProjectEntry>().single()
      val source = Path.of(spec.substringBefore(' ')).toAbsolutePath()
      val wizard = NewProjectWizard(entry)
      entry.uiModel.selectedPath = source.toString()
      importProjectFolder(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source) ?: return println("newproject: no folder $source"), entry)
      entry.uiModel.customInstructionsState.edit { replace(0, length, spec.substringAfter(' ', "")) }
      val result =
        runBlocking {
          // The model settings the start made are read in the background.
          withTimeoutOrNull(30_000) { while (ModelApiProvider.getModels().isEmpty()) delay(100) }
          wizard.finish(Path.of(project.basePath!!).parent)
        }
      val dir = Path.of(result.project.basePath!!)
      println("newproject: ${wizard.model.displayText.get()} -> $dir")
      Files.walk(dir).use { s -> s.filter { Files.isRegularFile(it) }.map { dir.relativize(it).toString() }.sorted().toList() }.forEach { println("newproject: file $it") }
      if (result.conversation == null) println("newproject: no agent (no prompt or no model: ${ModelApiProvider.EP_NAME.extensionList.map { it.state.value }})")
      result.conversation?.conversationTrajectory?.steps?.filterIsInstance<ToolCallStep>()?.forEach { println("newproject: tool ${it.toolName}: ${it.response.message.lineSequence().firstOrNull()}") }
    }
  }
}
