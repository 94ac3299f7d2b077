/*
 * Builds a ModelPickerPopupController directly over ChatModelManager's available and current
 * models, after the server has been given a second model id. It checks the picker's rows, then
 * moves the selection to the other model and waits for the manager to switch to it. Then
 * AgentOptionsDialogController's only item toggles auto-approval in AgentSettings.
 * ToolCallApprovals.providerFor reflects that setting for each new call, but only for a session
 * registered through showsSession.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.AgentSettings
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.getInfo
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallApprovals
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogSelectableItem
import com.android.studio.ml.bot.ui.compose.timeline.querybox.Header
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerDialogSelectableItem
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPickerPopupController
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer

/** The query box's model picker and agent options popup. */
class ModelPickerAndAgentOptionsTest {
  @Test
  fun `the model picker lists the provider's models and the one picked answers, and the options popup turns auto-approval on and off`() {
    ModelServer().start().use { server ->
      server.modelIds.add("standin-model-large")
      withServerModels(server) { project ->
        val manager = ChatModelManager.getInstance()
        // The !! assumes that the manager has a current or default model.
        val current = manager.getCurrentChatModelOrDefault()!!.config().getInfo()
        // onOnboardClick is null and the other callbacks do nothing, so only the picker's own
        // state changes.
        val picker =
          ModelPickerPopupController(
            ProjectProvider { project }, CoroutineScope(Dispatchers.Default), manager, StudioBotFlags.getInstance(), GeminiApiKeyService.getInstance(),
            Authenticator.current(), onOnboardClick = null, onManageModelsClick = {}, models = manager.availableModels.value, currentModel = current,
            onlyShowAvailableModels = false, newModelsAvailableProviders = StudioBotAppSettings.getInstance().newModelsAvailableProviders,
            onNewModelsAvailableClick = {},
          )
        val models = picker.rows.filterIsInstance<ModelPickerDialogSelectableItem.ModelRow>()
        assertTrue(models.map { it.modelInfo.displayName }.containsAll(listOf("standin-model", "standin-model-large")), "$models")
        assertTrue(picker.rows.any { it is Header }, "${picker.rows}")
        // The selection starts on the chat's current model.
        assertEquals(current, (picker.selectedItem as ModelPickerDialogSelectableItem.ModelRow).modelInfo, "the chat's model starts selected")
        assertTrue(picker.selectableItems.last() is ModelPickerDialogSelectableItem.ManageModelsKey)

        // The arrow keys move to the other model; Enter chooses it and closes the popup.
        picker.isDialogShowing = true
        val other = models.single { it.modelInfo != current }
        // Compares rows by identity and moves down until the other model's row is selected.
        while (picker.selectedItem !== other) picker.onSelectionMovedDown()
        picker.onItemChosen(picker.selectedItem!!)
        assertFalse(picker.isDialogShowing)
        // The manager switches models asynchronously, so this waits up to 30 s for
        // currentChatModel to match.
        withTimeout(30_000) { manager.currentChatModel.first { it?.config()?.getInfo() == other.modelInfo } }

        // The options popup's checkbox: tool calls of a shown agent session are then approved without asking.
        AgentSettings.getInstance().setAutoApproveEnabled(false)
        val options = AgentOptionsDialogController()
        options.toggleDialog()
        assertTrue(options.isDialogShowing)
        val approvals = ToolCallApprovals.getInstance(project)
        // Registers the session; providerFor answers only for registered sessions.
        approvals.showsSession("session-1")
        // With auto-approval off, a call in a shown session asks for permission.
        assertTrue(approvals.providerFor("session-1", "call-1")!!.approvalStatus is ApprovalStatus.AskForPermission)
        options.onItemChosen(options.selectableItems.single() as AgentOptionsDialogSelectableItem.AutoApproveToggle)
        assertTrue(AgentSettings.getInstance().isAutoApproveEnabled().value)
        // A provider made after the toggle is auto-approved, because the status is read when each
        // provider is created.
        assertEquals(ApprovalStatus.AutoApproved, approvals.providerFor("session-1", "call-2")!!.approvalStatus)
        assertEquals(null, approvals.providerFor("another-session", "call-3"), "runs no timeline shows are not asked about")
        // The same single item turns auto-approval back off.
        options.onItemChosen(options.selectableItems.single())
        assertFalse(AgentSettings.getInstance().isAutoApproveEnabled().value)
        options.hideDialog()
        assertFalse(options.isDialogShowing)
      }
    }
  }
}
