package com.android.studio.ml.bot

/** Feature switches of the assistant; each can be set with a system property of its name. */
open class StudioBotFlags {
  private fun flag(name: String, default: Boolean): Boolean =
    System.getProperty("studiobot.flags.$name")?.toBoolean() ?: default

  open fun areExternalModelsEnabled(): Boolean = flag("externalModels", true)

  /** Whether agent conversations run in the local agent harness process instead of in the IDE. */
  open fun isLocalAgentHarnessEnabled(): Boolean = flag("localAgentHarness", false)

  /** Whether the code-assist server serves the first-party model. */
  open fun isAiCodeBackendEnabled(): Boolean = flag("aiCodeBackend", true)

  /** Whether the agent may run shell commands. */
  open fun isRunShellCommandEnabled(): Boolean = flag("runShellCommand", true)

  /** Whether models can be reached with the user's own API key. */
  open val isBringYourOwnKeyEnabled: Boolean get() = flag("bringYourOwnKey", true)

  /** Whether models running on this machine can be chosen. */
  open val isLocalModelsEnabled: Boolean get() = flag("localModels", true)

  open val isRemoteModelsEnabled: Boolean get() = flag("remoteModels", true)

  /** Whether the in-editor transform prompt offers slash commands. */
  open val isSlashCommandEnabled: Boolean get() = flag("slashCommand", true)

  /** Whether a chat code block applied to a file can be rolled back. */
  open fun isChatCheckpointEnabled(): Boolean = flag("chatCheckpoint", true)

  /** Whether tool actions are checked against the agent permission settings. */
  open val isPermissionModelEnabled: Boolean
    get() = flag("permissionModel", true)

  /** Whether agent runs log each model and tool call. */
  open val isVerboseBackendTracingEnabled: Boolean
    get() = flag("verboseBackendTracing", false)

  /** Whether the agent's prompt is compressed once it fills the model's context window. */
  open val isContextCompressionEnabled: Boolean
    get() = flag("contextCompression", true)

  /** Whether recent IDE events go into the agent's context (then reference-only providers are left out). */
  open val isIdeHistoryEventsInContext: Boolean
    get() = flag("ideHistoryEventsInContext", false)

  /** Whether the render tool keeps the previous image of a preview for the before/after view. */
  open val isRenderToolDiffViewerEnabled: Boolean
    get() = flag("renderToolDiffViewer", true)

  /** Whether the render tool puts a local history label to roll its changes back to. */
  open val isRenderToolRollbackEnabled: Boolean
    get() = flag("renderToolRollback", true)

  /** Whether the agent changes drawer offers a change review of the agent's changes. */
  open val isChangeReviewAgentEnabled: Boolean
    get() = flag("changeReviewAgent", true)

  /** Whether the V2 (trajectory) chat UI replaces the V1 timeline. */
  open val isV2UiEnabled: Boolean
    get() = flag("v2Ui", false)

  /** Whether agent answers are summarized as plan steps (TL;DR mode). */
  open val isTlDrModeEnabled: Boolean
    get() = flag("tlDrMode", false)

  /** Whether the model's thoughts are shown in the chat. */
  open val isShowThoughts: Boolean
    get() = flag("showThoughts", true)

  /** Whether the chat keeps several sessions (chats) to switch between. */
  open val isMultiSessionChatEnabled: Boolean
    get() = flag("multiSessionChat", true)

  /** Whether the agent plans first and asks for approval of the plan (planning mode). */
  open val isPlanningModeEnabled: Boolean
    get() = flag("planningMode", false)

  /** Whether the plan tool's steps show in the chat's progress banner. */
  open val isPlanToolEnabled: Boolean
    get() = flag("planTool", true)

  /** Whether an empty chat shows the tips card. */
  open fun isTipsCardEnabled(): Boolean = flag("tipsCard", true)

  /** Whether the empty chat's greeting leaves out the user's name. */
  open fun isPersonalizedGreetingDisabled(): Boolean = flag("personalizedGreetingDisabled", false)

  /** Whether symbols named in answers become links to their declarations. */
  open fun isSymbolLinkificationEnabled(): Boolean = flag("symbolLinkification", true)

  /** Whether features offer sign-in (an advert) while the assistant is unavailable. */
  open fun isAdvertiserEnabled(): Boolean = flag("advertiser", false)

  /** Whether editor actions gather the code around the selection as context. */
  open val isEditorActionContextEnabled: Boolean
    get() = flag("editorActionContext", true)

  /** Whether the prompt library offers rules that go with every query. */
  open val isPromptLibraryRulesEnabled: Boolean
    get() = flag("promptLibraryRules", true)

  /** Whether the commit-message prompt can be edited in the prompt library. */
  open val isCommitMessageSuggestionOverrideEnabled: Boolean
    get() = flag("commitMessageSuggestionOverride", true)

  /** Whether transform results open in the diff editor viewer (no disclaimer, no editor titles). */
  open val isTransformSessionDiffEditorViewerEnabled: Boolean
    get() = flag("transformSessionDiffEditorViewer", false)

  /** Whether conversations run their turns through a ConversationDelegate. */
  open fun useDelegateConversation(): Boolean = flag("delegateConversation", true)

  open fun areExperimentalSlashActionsEnabled(): Boolean = flag("experimentalSlashActions", false)

  open val isMcpHostEnabled: Boolean
    get() = flag("mcpHost", true)

  /** Whether a tool call still running after 5 minutes is stopped. */
  open val isToolTimeoutMonitorEnabled: Boolean
    get() = flag("toolTimeoutMonitor", true)

  /** Whether file edits are checked with the code analysis before and after. */
  open val isAgentCriticEnabled: Boolean
    get() = flag("agentCritic", false)

  /** Whether AGENTS.md files (and the files they reference) go into the chat context. */
  open fun useAgentsMdContext(): Boolean = flag("agentsMdContext", true)

  /** How the agent plans before it acts. */
  enum class StudioBotPlanMode {
    NONE,
    PLAN,
  }

  /** Whether next-edit prediction replaces the plain code completion (its settings then hold the completion switch). */
  val isNextPredictionEnabled: Boolean
    @JvmName("nextPredictionEnabled") get() = isNextPredictionEnabled()

  open fun isNextPredictionEnabled(): Boolean = flag("nextPrediction", false)

  /** Whether enterprise users always share project context, whatever their sharing setting. */
  open fun alwaysShareContext(): Boolean = flag("alwaysShareContext", false)

  /** Whether enterprise (cloud project) users are supported and their resolved info is kept. */
  open fun supportGiasEnterprise(): Boolean = flag("giasEnterprise", true)

  /** Whether the pre-bundled agent skills (skills V2) are offered. */
  open val isSkillsV2Enabled: Boolean
    get() = flag("skillsV2", true)

  /** Whether the agent permission settings offer the agent modes (strict, supervised, unrestricted). */
  open fun isAgentPermissionModesEnabled(): Boolean = flag("agentPermissionModes", true)

  /** Whether agent conversations report their telemetry (queries, model calls, tool calls). */
  open val isAgentV2TelemetryEnabled: Boolean
    get() = flag("agentV2Telemetry", true)

  companion object {
    @get:JvmName("sharedInstance") val instance = StudioBotFlags()

    @JvmStatic fun getInstance(): StudioBotFlags = instance
  }

  /** Whether the timeline shows, under a tool call, the shell command it was mapped from. */
  open val isShowMappedCallsEnabled: Boolean
    get() = flag("showMappedCalls", false)

  /** Whether agent conversations can open in an editor tab. */
  open val isAgentEditorTabEnabled: Boolean
    get() = flag("agentEditorTab", true)
  /** Whether the agent's file edits are kept for review in the changes drawer (Keep / Revert). */
  val isAgentChangesDrawerEnabled: Boolean
    @JvmName("agentChangesDrawerEnabled") get() = isAgentChangesDrawerEnabled()

  open fun isAgentChangesDrawerEnabled(): Boolean = flag("agentChangesDrawer", true)

  /** Whether the query box offers @-references to symbols of the editor and the conversation. */
  open val isIncludeSymbolReferences: Boolean
    get() = flag("includeSymbolReferences", true)

  /** Whether files, selections and terminals can be added to the chat's context. */
  open val isContextAttachmentEnabled: Boolean
    get() = flag("contextAttachment", true)

  /** Whether terminals (and their selections) can be added to the chat's context. */
  open val isTerminalSelectionEnabled: Boolean
    get() = flag("terminalSelection", true)

  /** Whether inline reference chips of the query box are padded and followed by a space. */
  open fun isContextAttachmentChangesEnabled(): Boolean = flag("contextAttachmentChanges", true)

  /** Whether next-edit prediction is offered to Google One subscribers (the settings page's warning names them). */
  open val isNextEditPredictionEnabledForGoogleOne: Boolean
    get() = flag("nextEditPredictionForGoogleOne", false)

  /** Whether the next-edit settings show their tuning rows. */
  open val isNextPredictionDebugSettingsEnabled: Boolean
    get() = flag("nextPredictionDebugSettings", false)

  /** Whether the editor offers Quick Edit (an inline prompt for a local change). */
  open fun isQuickEditEnabled(): Boolean = flag("quickEdit", true)
}
