/*
 * Checks the controller behind the recent-chats popup against a real SessionManager. It creates
 * two Chat sessions and one Agent session for the same user and marks the older chat as active. It
 * then waits on recentChatsFlow until the Loaded items match the expected list. Next it selects an
 * existing chat, asks for a new chat and deletes the active one, and checks both the refreshed
 * list and the actions passed to the callback. The controller is given IO and Default dispatchers,
 * so actions go into a CopyOnWriteArrayList and are compared as a set, leaving their order
 * unchecked.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.timeline.ActiveSessionInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

class RecentChatsControllerTest {
  private val user = SessionManager.User.Authenticated(Authenticator.ProfileInfo("bob@example.com"))

  @Test
  fun `the popup lists the user's chats of the mode newest first, and chooses and deletes them`() {
    TestIde.withProject { project ->
      val sessions = SessionManager.getInstance(project)
      val older = sessions.createSession(user, ResponseMode.Chat, "Older")!!
      // Keeps the two creations apart in time, so their newest-first order does not depend on two
      // equal creation times.
      Thread.sleep(5)
      val newer = sessions.createSession(user, ResponseMode.Chat, "Newer")!!
      newer.addEntry(SmlConversation.Request("hi"))
      sessions.createSession(user, ResponseMode.Agent, "Agent chat")
      // The active info points at the older session, so only that item is expected to carry
      // isActive.
      val active = MutableStateFlow<ActiveSessionInfo?>(ActiveSessionInfo(older.sessionInfo, ResponseMode.Chat, isEmpty = false))
      val actions = CopyOnWriteArrayList<ChatSessionAction>()
      val controller =
        RecentChatsController(
          project, CoroutineScope(SupervisorJob()), Dispatchers.IO, Dispatchers.Default, user, ResponseMode.Chat, sessions, active,
        ) { actions += it }

      // Maps each Loaded item to its session title and active flag, with a null title for any item
      // that is not a ChatSessionItem. It suspends until one emission equals expected and skips
      // other states and mismatching lists; withTimeout throws after 30 seconds.
      fun awaitItems(expected: List<Pair<String?, Boolean>>) = runBlocking {
        withTimeout(30_000) {
          controller.recentChatsFlow.first { state ->
            (state as? RecentChatsState.Loaded)?.items?.map { (it as? ChatItem.ChatSessionItem)?.sessionInfo?.title to it.isActive } == expected
          }
        }
      }
      // Expected: one leading item without a session title, then Newer before Older, with only
      // Older active; the Agent-mode chat is left out because the controller is for Chat mode.
      awaitItems(listOf(null to false, "Newer" to false, "Older" to true))

      controller.select(ChatData.Existing(newer.sessionInfo))
      controller.select(ChatData.NewChat)
      // Older is the active session, so its Deleted action must carry wasActive = true, and the
      // next list drops it.
      controller.delete(ChatData.Existing(older.sessionInfo))
      awaitItems(listOf(null to false, "Newer" to false))
      // The callback may lag behind the flow, so this polls every 10 ms until all three actions
      // have arrived.
      runBlocking { withTimeout(30_000) { while (actions.size < 3) kotlinx.coroutines.delay(10) } }
      assertEquals(
        setOf(ChatSessionAction.SwitchTo(newer.sessionInfo), ChatSessionAction.CreateNew(ResponseMode.Chat), ChatSessionAction.Deleted(older.sessionInfo, wasActive = true)),
        actions.toSet(),
      )
      controller.dispose()
    }
  }
}
