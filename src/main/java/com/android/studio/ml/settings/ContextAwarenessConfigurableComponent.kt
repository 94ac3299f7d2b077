/*
 * Builds the Context Awareness section of the Gemini settings page, where the user picks between
 * sharing project context and chat-only use, with app-wide and per-project options nested under
 * the first choice. Kotlin UI DSL bindings read each control from the app and project settings
 * services and write back through their setters when the settings are applied. Observable boolean
 * properties, updated by the radio buttons' change handlers, switch the nested rows between
 * enabled and disabled while the user is still editing. setupUi builds the rows once, and showUi
 * and hideUi later only toggle the visibility of what it built.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.Invoker
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.flags.StudioFlags
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.ui.IdeUICustomization
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.ButtonsGroup
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

/**
 * Contributes one non-collapsible section whose controls bind to the shared application settings
 * and to this project's settings.
 */
class ContextAwarenessConfigurableComponent(val project: Project) :
    ConfigurableContributor.SectionConfigurableContributorComponent {
    private val logger = thisLogger()

    companion object {
        // The getter builds a fresh list on every access, and these are literal English strings
        // rather than bundle lookups.
        val searchableOptions: Collection<String>
            get() = listOf(
                "Context Awareness",
                "Use all Gemini features (recommended)",
                "Allow project context use to get full access to all Gemini features.",
                "Apply to all projects",
                "Use context from this project",
                "Use chat only, without project context",
                "Don't allow project context use and get limited access to Gemini features.",
            )
    }

    /**
     * Looked up on every access, so each binding lambda reads the service's current values.
     */
    private val appSettings
        get() = service<StudioBotAppSettings>()

    private val projectSettings
        get() = project.service<StudioBotProjectSettings>()

    /**
     * Starts false for Unknown and NeverShare and true for every other mode; afterwards only the
     * two radio buttons' change handlers update it, and every nested checkbox is enabled only
     * while it holds true.
     */
    private val isContextSharingAvailable = AtomicBooleanProperty(
        when (appSettings.contextSharingMode.value) {
            ContextSharingMode.Unknown, ContextSharingMode.NeverShare -> false
            else -> true
        }
    )
    /**
     * Read once at construction and may be null, in which case onboardingCompleted starts false.
     */
    private val onboardingState =
        project.service<ActiveOnboardingProvider>().onboardingState.value
    /**
     * Computed once here and never updated in this class, so the not-onboarded warning keeps the
     * visibility it had when the component was created.
     */
    private val onboardingCompleted = AtomicBooleanProperty(
        onboardingState?.currentState?.value == OnboardingState.State.ONBOARDED
    )

    private val isAuthorized =
        AtomicBooleanProperty(Authenticator.current().isAuthorized)

    /**
     * Captured at construction: if the stored mode was AskPerProject, selecting the share radio
     * writes AskPerProject again; from AlwaysShare, NeverShare or Unknown it writes AlwaysShare.
     */
    private val isAskPerProject = AtomicBooleanProperty(
        appSettings.contextSharingMode.value == ContextSharingMode.AskPerProject
    )

    /**
     * Both are assigned only in setupUi, so calling showUi or hideUi first throws an
     * uninitialized-property error.
     */
    private lateinit var notOnboardedWarningRow: Row
    private lateinit var settingsButtonGroup: ButtonsGroup

    override val title = SmlBundle.message("sml.studiobot.settings.codeSharing.title")
    override val isCollapsible = false

    override fun isVisible(invoker: Invoker): Boolean {
        // Shows the section only when the caller is the bot settings page and the default check
        // also passes.
        return super.isVisible(invoker) && invoker == Invoker.STUDIO_BOT_SETTINGS
    }

    override fun setupUi(builder: Panel) {
        with(builder) {
            notOnboardedWarningRow = row {
                text(SmlBundle.message("sml.studiobot.settings.notOnboarded.info.html"))
            }.bottomGap(BottomGap.SMALL).visibleIf(onboardingCompleted.not())
            // Putting the two radio buttons in one group makes them exclusive, and the indented
            // checkboxes sit between them in the layout.
            settingsButtonGroup = buttonsGroup {
                shareContextRadioButton(this)
                indent {
                    allowContextCheckboxes(this)
                }
                neverShareRadioButton(this)
            }
        }
    }

    override fun showUi() {
        // Restores the binding to the onboarding property instead of forcing the row visible, so
        // the warning stays hidden once onboarding is complete.
        notOnboardedWarningRow.visibleIf(onboardingCompleted.not())
        settingsButtonGroup.visible(true)
    }

    override fun hideUi() {
        notOnboardedWarningRow.visible(false)
        settingsButtonGroup.visible(false)
    }

    private fun shareContextRadioButton(panel: Panel): Row {
        with(panel) {
            return row {
                radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.title.html"))
                    .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.comment.html"))
                    .bindSelected(
                        getter = {
                            when (appSettings.contextSharingMode.value) {
                                // With Unknown stored, this getter and the never-share getter both
                                // return false, so neither radio starts selected.
                                ContextSharingMode.AskPerProject, ContextSharingMode.AlwaysShare -> true
                                else -> false
                            }
                        },
                        setter = {
                            if (it) {
                                val newMode = (if (isAskPerProject.get()) ContextSharingMode.AskPerProject else ContextSharingMode.AlwaysShare)
                                appSettings.setContextSharingMode(newMode)
                                logger.info("ContextSharingMode changed to $newMode")
                            }
                        }
                    )
                    .onChanged {
                        // Fires as the user clicks, before apply, so the nested checkboxes become
                        // enabled immediately.
                        if (it.isSelected)
                            isContextSharingAvailable.set(true)
                    }
            }
        }
    }

    @Suppress("UnstableApiUsage")
    private fun allowContextCheckboxes(panel: Panel) {
        // Remembers the project checkbox's own choice while "apply to all projects" forces it on;
        // the lambdas below capture and update this local.
        var pendingContextFromProjectChecked =
            projectSettings.projectContextSharing.value == StudioBotProjectSettings.ProjectContextSharing.OptedIn

        // True while "apply to all projects" is checked; it disables the project checkbox.
        val isAlwaysShareMode =
            AtomicBooleanProperty(appSettings.contextSharingMode.value == ContextSharingMode.AlwaysShare)

        // Assigned later in this method, during setup, before the user can toggle the first
        // checkbox and run its change handler.
        var contextFromProjectCheckbox: JBCheckBox? = null

        panel.row {
            checkBox(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.html"))
                .bindSelected(
                    getter = {
                        appSettings.contextSharingMode.value == ContextSharingMode.AlwaysShare
                    },
                    setter = {
                        val newMode =
                            if (it) ContextSharingMode.AlwaysShare else ContextSharingMode.AskPerProject
                        appSettings.setContextSharingMode(newMode)
                        logger.info("ContextSharingMode changed to ${appSettings.contextSharingMode.value}")
                    }
                )
                .onChanged {
                    // Example: with the project box unchecked, checking "apply to all" saves false
                    // and forces the project box on and disabled; unchecking it again restores
                    // false.
                    isAlwaysShareMode.set(it.isSelected)
                    // While applying to all projects the project checkbox is forced on; its own choice is kept and restored.
                    contextFromProjectCheckbox!!.isSelected = if (!it.isSelected) {
                        pendingContextFromProjectChecked
                    } else {
                        pendingContextFromProjectChecked = contextFromProjectCheckbox!!.isSelected
                        true
                    }
                }
                .onReset {
                    // Reloads the remembered project choice from the stored setting, so a reset
                    // discards any choice saved while the project box was forced on.
                    pendingContextFromProjectChecked =
                        projectSettings.projectContextSharing.value == StudioBotProjectSettings.ProjectContextSharing.OptedIn
                }
                .enabledIf(isContextSharingAvailable)
        }

        // Indented so the project checkbox reads as a sub-option of "apply to all projects".
        panel.indent {
            contextFromProjectCheckbox = useContextFromThisProject(this, isAlwaysShareMode)
        }

        previewAttachmentPermission(panel)
    }

    private fun useContextFromThisProject(
        panel: Panel,
        isAlwaysShareMode: AtomicBooleanProperty
    ): JBCheckBox {
        // The row builder runs its lambda at once, so this is set before the non-null assertion at
        // the end.
        var checkbox: JBCheckBox? = null
        panel.row {
            // Enabled only while sharing is available and "apply to all projects" is off; the
            // component is returned so the caller can set its selection directly.
            checkbox = checkBox(
                SmlBundle.message(
                    "sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.useForThisProject.html",
                    project.name
                )
            )
                .bindSelected(
                    getter = {
                        projectSettings.projectContextSharing.value == StudioBotProjectSettings.ProjectContextSharing.OptedIn
                    },
                    setter = {
                        val newMode =
                            if (it) StudioBotProjectSettings.ProjectContextSharing.OptedIn else StudioBotProjectSettings.ProjectContextSharing.OptedOut
                        projectSettings.setProjectContextSharing(newMode)
                        logger.info("ProjectContextSharing changed to $newMode")
                    }
                )
                .enabledIf(isContextSharingAvailable.and(isAlwaysShareMode.not())).component
            // The icon's tooltip marks this checkbox as a setting of the current project rather
            // than of all projects.
            icon(AllIcons.General.ProjectConfigurable).applyToComponent {
                toolTipText =
                    IdeUICustomization.getInstance().projectMessage("configurable.current.project.tooltip", arrayOf<Any>())
            }
        }

        return checkbox!!
    }

    private fun previewAttachmentPermission(panel: Panel) {
        panel.row {
            // Its visibility comes from a feature flag read once while the UI is built and wrapped
            // in a property that nothing updates, so the row never appears or disappears while the
            // page stays open.
            checkBox(SmlBundle.message("sml.studiobot.settings.previewAttachment.title"))
                .bindSelected(
                    getter = { appSettings.isPreviewAttachmentEnabled.value },
                    setter = {
                        appSettings.setIsPreviewAttachmentEnabled(it)
                        logger.info("PreviewAttachmentEnabled changed to $it")
                    }
                )
                .enabledIf(isContextSharingAvailable)
                .visibleIf(
                    AtomicBooleanProperty(StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get())
                )
        }.bottomGap(BottomGap.MEDIUM)
    }

    private fun neverShareRadioButton(panel: Panel): Row {
        with(panel) {
            return row {
                radioButton(
                    SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.title.html")
                )
                    .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.comment.html"))
                    .bindSelected(
                        getter = {
                            appSettings.contextSharingMode.value == ContextSharingMode.NeverShare
                        },
                        setter = {
                            if (it) {
                                // Stored only when this radio ends up selected; the share radio's
                                // setter writes the sharing modes.
                                appSettings.setContextSharingMode(ContextSharingMode.NeverShare)
                                logger.info("ContextSharingMode changed to NeverShare")
                            }
                        }
                    )
                    .onChanged {
                        if (it.isSelected)
                            // Disables every dependent checkbox as soon as the user picks
                            // chat-only, before the change is applied.
                            isContextSharingAvailable.set(false)
                    }
            }
        }
    }
}
