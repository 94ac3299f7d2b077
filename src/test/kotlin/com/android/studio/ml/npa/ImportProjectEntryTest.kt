/*
 * Exercises the import entry of the new-project wizard from start to end against a local model
 * server. The Anthropic backend is first registered against that server and the test waits until
 * it is available. The test then checks that an unrecognised folder blocks the wizard and that an
 * Xcode folder is accepted. Last, it checks that finishing the wizard creates the Android project
 * with names derived from the Xcode project, copies the iOS sources under
 * .migration/import/source, and runs the user's instruction as a single migrate_strings tool call.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider
import com.android.studio.ml.backends.settings.RemoteModelProvidersApiKeyService
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.npa.entry.ImportProjectEntry
import com.android.studio.ml.npa.entry.importProjectFolder
import com.android.tools.idea.npw.model.SourceProjectType
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.StandInIde
import standin.modelserver.ModelServer
import standin.npw.NewProjectWizard
import testsupport.TestIde

/** "Migrate to New Project…" in the new-project wizard: an iOS app becomes a new Android project, and the import agent migrates its strings. */
class ImportProjectEntryTest {
  @Test
  fun `an iOS app picked in the wizard entry becomes a new project whose agent migrates its strings`() {
    // use closes the server when the block ends, also when an assertion fails.
    ModelServer().start().use { server ->
      TestIde.application()
      val anthropic = ChatModelProvider.allProviders.filterIsInstance<AnthropicChatModelProvider>().single()
      // A remote provider with the Anthropic schema whose URL is the local server, so model calls
      // go to that server.
      val provider = ProviderDetails(ProviderType.REMOTE, providerData = ProviderData.RemoteProviderData(url = server.baseUrl, schema = ProviderData.RemoteProviderData.ApiSchema.ANTHROPIC))
      runBlocking {
        RemoteModelProvidersApiKeyService.getInstance().setApiKey(provider.providerUUID, "sk-ant")
        // fetchModels asks the server for its models, and each is enabled so the backend has a
        // usable model.
        provider.modelList = anthropic.fetchModels(provider.providerUUID, server.baseUrl, "sk-ant", "").map { it.copy(enabled = true) }
        // The new provider is appended to the saved providers rather than replacing them.
        ModelDataStateManager.getInstance().let { it.saveState(it.loadState() + provider) }
        // The extension's state is a flow; the wait ends at the first Available state or fails
        // after 30 seconds.
        withTimeout(30_000) { ModelApiProvider.EP_NAME.extensionList.single { it.id == "com.android.studio.ml.backends.anthropic.Anthropic" }.state.first { it is ModelApiProviderState.Available } }
      }
      // The .xcodeproj folder and the Swift file are what make this folder an iOS project; the
      // catalog is the input for the string migration.
      val source =
        TestIde.projectDir(
          mapOf(
            "Greeter.xcodeproj/project.pbxproj" to "// Xcode project\n",
            "App/ContentView.swift" to "import SwiftUI\nstruct ContentView {}\n",
            "App/Localizable.xcstrings" to """{"sourceLanguage": "en", "strings": {"greeting": {"localizations": {"en": {"stringUnit": {"value": "Hello, %@!"}}}}}}""",
          )
        )
      val entry = NewProjectWizard.EP_NAME.extensionList.filterIsInstance<ImportProjectEntry>().single()
      val wizard = NewProjectWizard(entry)
      // A folder of no known kind does not let the wizard go on.
      importProjectFolder(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(TestIde.projectDir(mapOf("notes.txt" to "x")))!!, entry)
      assertFalse(entry.canGoForward.value)

      // What the folder chooser does with the picked folder; then the user's own instructions.
      entry.uiModel.selectedPath = source.toString()
      // Selecting the Xcode folder after the rejected one must make the wizard able to go forward.
      importProjectFolder(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source)!!, entry)
      val parent = Files.createTempDirectory("standin-new-projects")
      // The new project directory is expected to be named after the Xcode project, Greeter, so the
      // paths in the instruction point inside it.
      val target = parent.resolve("Greeter")
      entry.uiModel.customInstructionsState.edit {
        // The instruction uses absolute paths into the project being created: the catalog as
        // copied into the migration source folder, and the app module's res directory.
        append("call migrate_strings {\"xcstringsPath\": \"$target/.migration/import/source/App/Localizable.xcstrings\", \"androidResDirPath\": \"$target/app/src/main/res\"}")
      }
      // finish creates the project under parent and returns it with the agent conversation; the
      // project stays open until the finally block.
      val result = runBlocking { wizard.finish(parent) }
      try {
        // Both names come from Greeter.xcodeproj: the application name as written, the package as
        // com.example plus the lowercased name.
        assertEquals(listOf("Greeter", "com.example.greeter"), listOf(wizard.model.applicationName.get(), wizard.model.packageName.get()))
        assertEquals(SourceProjectType.IOS, wizard.model.sourceProjectType.get())
        assertTrue(wizard.model.prompt.get().startsWith("This is an empty Android skeleton project. The goal is to migrate an existing iOS app"))
        assertTrue(Files.exists(target.resolve(".migration/import/source/App/ContentView.swift")))
        // single fails unless the conversation made exactly one tool call; the response message is
        // shown if the name differs.
        val step = result.conversation!!.conversationTrajectory.steps.filterIsInstance<ToolCallStep>().single()
        assertEquals("migrate_strings", step.toolName, step.response.message)
        val strings = Files.readString(target.resolve("app/src/main/res/values/strings.xml"))
        // The asserted name is hello, not the catalog key greeting, and %@ becomes %s in the
        // Android string.
        assertTrue(strings.contains("<string name=\"hello\">Hello, %s!</string>"), strings)
      } finally {
        StandInIde.closeProject(result.project)
      }
    }
  }
}
