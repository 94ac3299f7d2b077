/*
 * Builds and shows a resizable popup listing recent chat sessions for the current user and
 * response mode. It reads the auth state and the selected response mode, then builds a
 * RecentChatsController over the project's SessionManager and the timeline's active session info.
 * On the EDT, a Compose panel renders the controller's flow and sends select and delete clicks
 * back to it, inside a Swing wrapper hosted by a JBPopup. A global mouse listener and the
 * controller are both tied to the popup's disposal, so closing the popup releases them.
 */
package com.android.studio.ml.bot.action

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.getCurrentSelectedResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.history.SessionManager.User
import com.android.studio.ml.bot.ui.compose.components.DynamicSizeComposePanel
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ComponentUtil
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI

import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Toolkit

import javax.swing.JPanel

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun ShowRecentChatsAction.showRecentChatsPopup(project: Project, e: AnActionEvent) {
    // Reads the auth state once, so the user stays fixed for as long as this popup is open.
    val authState = Authenticator.current().authenticationState.value
    val user =
        if (Authenticator.AuthState.hasProfileInfo(authState)) {
            User.Authenticated(authState.profileInfo)
        } else {
            User.Guest
        }

    // Reads the selection on the main thread, falling back to Chat when the tool window reports no
    // selected mode.
    val currentResponseMode =
        withContext(Dispatchers.Main.immediate) { toolWindow.getCurrentSelectedResponseMode() }
            ?: ResponseMode.Chat
    val timelineController = ComposeTimelineController.getInstance(project, currentResponseMode)
    // Adding a fresh SupervisorJob replaces the job from scope's context, so this scope is not
    // cancelled along with scope, and one failed child does not cancel its siblings. Session
    // actions are handed to handleChatSession on the Default dispatcher in the action's own scope.
    val controller =
        RecentChatsController(
            project = project,
            applicationCoroutineScope =
                CoroutineScope(scope.coroutineContext + SupervisorJob() + CoroutineName("RecentChatsController")),
            backgroundDispatcher = Dispatchers.Default,
            foregroundDispatcher = Dispatchers.EDT,
            user = user,
            studioBotModel = currentResponseMode,
            SessionManager.getInstance(project),
            timelineController.activeSessionInfo,
            onChatSessionAction = {
                scope.launch(Dispatchers.Default) { handleChatSession(this@showRecentChatsPopup, it) }
            },
        )

    // Needs to be on EDT because we create a [ComposePanel] below.
    withContext(Dispatchers.EDT) {
        // If the event has no input event or source component, the popup is not shown.
        val contentComponent = e.inputEvent?.component ?: return@withContext
        val composePanel =
            DynamicSizeComposePanel {
                // Collecting the controller's flow as state recomposes the content whenever the
                // recent-chats list changes.
                val recentChatsMenu by controller.recentChatsFlow.collectAsState()

                // Keying remember on the controller keeps these lambdas the same across
                // recompositions.
                val onDismiss = remember(controller) { { controller.dismiss() } }
                val onSelect = remember(controller) { { chatData: ChatData -> controller.select(chatData) } }
                val onDelete: (ChatData) -> Unit =
                    remember(controller) { { chatData: ChatData -> controller.delete(chatData) } }

                // An empty-session choice maps to ChatData.NewChat, while choosing or deleting a
                // listed session wraps it in ChatData.Existing.
                RecentChatsPopupContent(
                    recentChatsState = recentChatsMenu,
                    onChooseEmptySession = { onSelect(ChatData.NewChat) },
                    onChooseSession = { onSelect(ChatData.Existing(it)) },
                    onDeleteSession = { onDelete(ChatData.Existing(it)) },
                )
            }

        composePanel.background = JBUI.CurrentTheme.Popup.BACKGROUND

        val wrapper =
            JPanel(BorderLayout()).apply {
                add(composePanel, BorderLayout.CENTER)
                background = JBUI.CurrentTheme.Popup.BACKGROUND
                // Empty insets of 10 on the left and 6 on the right; JBDimension scales the
                // 300x200 preferred size for the display.
                border = JBUI.Borders.empty(0, 10, 0, 6)
                preferredSize = JBDimension(300, 200)
            }

        // The Compose panel is the preferred focus component. Clicking outside does not cancel the
        // popup; the mouse handler below calls cancel instead. The dimension key stores the
        // popup's size but not its position.
        val popup =
            JBPopupFactory.getInstance()
                .createComponentPopupBuilder(wrapper, composePanel)
                .setProject(e.project)
                .setMinSize(Dimension(150, 100))
                .setRequestFocus(true)
                .setFocusable(true)
                .setResizable(true)
                .setCancelOnClickOutside(false)
                .setTitle(SmlBundle.message("sml.studiobot.timeline.showRecentChats.popup.title"))
                .setDimensionServiceKey(
                    project,
                    "StudioBot.RecentChatsPopup",
                    /*useForXYLocation=*/ false,
                )
                .createPopup()

        // Captures the window that is active while the popup is being built.
        val window = ComponentUtil.getActiveWindow()
        val handler =
            PopupCloseHandler(window) {
                popup.cancel()
            }
        // Listens to mouse events across the whole application, not only inside the popup.
        Toolkit.getDefaultToolkit().addAWTEventListener(handler, AWTEvent.MOUSE_EVENT_MASK)
        // Disposing the popup disposes the controller and removes the global mouse listener.
        Disposer.register(popup, controller)
        Disposer.register(popup, Disposable { Toolkit.getDefaultToolkit().removeAWTEventListener(handler) })
        // Places the popup below the component that fired the action event.
        popup.showUnderneathOf(contentComponent)
    }
}
