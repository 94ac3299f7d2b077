/*
 * Exercises the permission gate that tool calls pass through, using the services as registered
 * rather than stubs. Gate pairs an invocation context with a user-request handler. ask starts the
 * permission check on another thread, polls the handler until a prompt appears, picks an option by
 * its label, and returns the verdict with the step the check marked. When ask is given no answer,
 * the check must return on its own, which shows that a stored choice, the mode or an administrator
 * setting decided it. The second test calls the execute permission's matcher directly on shell
 * command lines.
 */
package com.google.studiobot.agentsdk

import com.google.aiplugin.agents.permissions.controls.AdminPermissionSettings
import com.google.aiplugin.agents.permissions.controls.SettingGroups
import com.google.studiobot.agentsdk.conversations.DefaultAgentEnvironment
import com.google.studiobot.agentsdk.conversations.UserRequestHandlerImpl
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.ExecutePermissionState
import com.google.studiobot.agentsdk.permissions.McpPermission
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The permission gate every tool action passes, as plugin.xml's services run it. */
class PermissionGateTest {
  /** A payload that keeps the decisions the gate records. */
  private data class Payload(override val args: String, override val permissions: List<PermissionRequestResult> = emptyList()) :
    ToolCallPayload<String>, PayloadWithPermission<String> {
    /**
     * Appends rather than replaces, so a payload keeps every decision recorded on it.
     */
    override fun copyWithNewPermission(newPermission: PermissionRequestResult) = copy(permissions = permissions + newPermission)
  }

  private class Gate(project: Project, scope: CoroutineScope) {
    /**
     * Holds pending user requests; ask polls its requests flow to find the prompt.
     */
    val requests = UserRequestHandlerImpl()
    val context: InvocationContext =
      InvocationContextImpl.create(
        project = project,
        conversationId = "c1",
        model = standInModel("http://127.0.0.1:1"),
        scope = scope,
        agentEnvironment = DefaultAgentEnvironment(project),
        userRequestHandler = requests,
        currentTrajectory = TrajectoryImpl("c1"),
        blobFactory = BlobFactory.InMemory,
      )

    /**
     * Each call gets a fresh step, so each ask sees only its own status and response.
     */
    fun step() = MutableToolCallStepImpl("tool", emptyMap(), payload = Payload("x"))

    /** Asks for [request]; if the user is asked, answers with the option labelled [answer]. */
    fun ask(request: PermissionRequest, answer: String? = null): Pair<Boolean, MutableToolCallStepImpl> = runBlocking {
      val step = step()
      // Runs apart from this thread because, when the user is asked, the check suspends until the
      // loop below answers.
      val result = async(Dispatchers.Default) { context.isPermissionApproved(step, request) }
      if (answer != null) {
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 10 ms for up to 30 seconds for the prompt to appear.
        while (requests.requests.value.isEmpty()) {
          check(System.currentTimeMillis() < deadline) { "The user was not asked" }
          Thread.sleep(10)
        }
        assertEquals(StepStatus.WAITING_FOR_USER, step.status)
        val payload = requests.requests.value.values.single() as PermissionRequestPayload
        // Exactly one option across all missing approvals must carry the label, or single throws.
        val option = payload.missingApprovals.flatMap { it.options }.single { it.label == answer }
        payload.sendUserRequestResult(option.approve())
      }
      // When no answer is given but a prompt appears anyway, the check waits until this timeout
      // fails the test.
      withTimeout(30_000) { result.await() } to step
    }
  }

  @Test
  fun gateFollowsModesChoicesAndTheAdministrator() {
    TestIde.withProject { project ->
      runBlocking {
        val gate = Gate(project, CoroutineScope(Dispatchers.Default))
        PermissionPolicy.agentMode = PermissionPolicy.AgentMode.STRICT

        // Strict mode asks; "Always allow <domain>" is stored and answers the next request itself.
        val url = SharedPermissions.READ_URL_PERMISSION
        assertTrue(gate.ask(url.request("https://example.com/a"), answer = "Always allow example.com").first)
        // Same domain, another path, no answer given: the choice stored by the first ask approves
        // it.
        assertTrue(gate.ask(url.request("https://example.com/b")).first)
        // Saving flushes the stored permissions to agent-permissions.xml under the config
        // directory.
        TestIde.application().saveAll()
        val xml = Files.readString(PathManager.getConfigDir().resolve("options/agent-permissions.xml"))
        assertTrue(xml.contains("https://example.com"), xml)

        // Denying once answers the tool with an error, and asks again next time.
        val (denied, step) = gate.ask(url.request("https://other.test/"), answer = "Cancel and do not allow")
        assertFalse(denied)
        // A denial also fills the step's response, so the tool answers the model with this error.
        assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, step.response.executionStatus)
        assertTrue(step.response.message.contains("rejected by the user"), step.response.message)

        // MCP: allowing all tools of a server covers tools not asked about before.
        assertTrue(gate.ask(McpPermission.McpPermissionRequest.request("files", listOf("read")), answer = "Allow all tools from files").first)
        // write was never asked about; the server-wide choice covers it.
        assertTrue(gate.ask(McpPermission.McpPermissionRequest.request("files", listOf("write"))).first)

        // Unrestricted mode runs a risky command without asking, unless the administrator forbids the mode.
        val rm = SharedPermissions.EXECUTE_PERMISSION.request("rm -rf build", ShellDialect.SH, null)
        PermissionPolicy.agentMode = PermissionPolicy.AgentMode.FULL_YOLO
        // No answer is given, so a pass proves the risky command was approved without a prompt.
        assertTrue(Gate(project, CoroutineScope(Dispatchers.Default)).ask(rm).first)
        val admin = AdminPermissionSettings.getInstance()
        try {
          admin.update(SettingGroups(disallowedAgentModes = setOf("yolo")))
          // Forbidding the current mode moves it back to strict.
          assertEquals(PermissionPolicy.AgentMode.STRICT, PermissionPolicy.agentMode)
          // Now the same command prompts, and cancelling denies it.
          assertFalse(Gate(project, CoroutineScope(Dispatchers.Default)).ask(rm, answer = "Cancel and do not allow").first)

          // A permission locked by the administrator cannot be allowed, whatever was stored.
          admin.update(SettingGroups(lockedPermissions = mapOf(url.id to false)))
          // example.com was stored as always allowed above, yet the lock denies it without a
          // prompt.
          val (locked, lockedStep) = Gate(project, CoroutineScope(Dispatchers.Default)).ask(url.request("https://example.com/c"))
          assertFalse(locked)
          assertTrue(lockedStep.response.message.contains("locked by an administrator"), lockedStep.response.message)
        } finally {
          // Mode and administrator settings are global, so later tests start in strict mode with
          // no locks.
          admin.update(SettingGroups())
          PermissionPolicy.agentMode = PermissionPolicy.AgentMode.STRICT
        }
      }
    }
  }

  @Test
  fun shellCommandsAreJudgedPerSubCommand() {
    TestIde.withProject { project ->
      val execute = SharedPermissions.EXECUTE_PERMISSION
      val context = PermissionChecker.Context(project, PermissionChecker(project))
      // Each verdict starts from an empty state unless one is passed.
      fun verdict(command: String, state: ExecutePermissionState = ExecutePermissionState()) =
        execute.match(context, state, command, ShellDialect.SH, null).decision

      assertTrue(verdict("ls -la src") is PermissionDecision.Approved)
      assertTrue(verdict("cat a.txt | grep -n foo") is PermissionDecision.Approved)
      assertTrue(verdict("git status && git diff") is PermissionDecision.Approved)
      // Redirecting to /dev/null is approved, unlike redirecting into a file below.
      assertTrue(verdict("echo done > /dev/null") is PermissionDecision.Approved)
      assertEquals(PermissionDecision.Ask, verdict("rm -rf build"))
      assertEquals(PermissionDecision.Ask, verdict("ls && rm -rf build"))
      assertEquals(PermissionDecision.Ask, verdict("echo hi > out.txt"))
      // The command substitution's content is judged as a command of its own.
      assertEquals(PermissionDecision.Ask, verdict("echo \$(rm -rf build)"))
      assertTrue(verdict("echo \"a; rm -rf /\" 'b | c'") is PermissionDecision.Approved, "separators inside quotes do not split")
      // Substitution is judged even inside double quotes, where plain separators do not split.
      assertEquals(PermissionDecision.Ask, verdict("grep x \"\$(rm -rf build)\""))
      assertEquals(PermissionDecision.Ask, verdict("cat <<EOF > notes.txt\nhello\nEOF"))
      // An environment assignment before the command makes it ask.
      assertEquals(PermissionDecision.Ask, verdict("PATH=/tmp ls"))
      assertEquals(PermissionDecision.Ask, verdict("find . -name '*.kt' -delete"))
      // find with an action that deletes or writes files asks.
      assertEquals(PermissionDecision.Ask, verdict("find . -name '*.kt' -fprint0 files.txt"))
      val state = ExecutePermissionState(allowedCommands = listOf("./gradlew build"), disallowedCommands = listOf("git push"))
      // An allowed command also covers the same command with more arguments.
      assertTrue(verdict("./gradlew build --info", state) is PermissionDecision.Approved)
      // One disallowed sub-command denies the whole line, even next to an approved one.
      assertTrue(verdict("git status; git push origin", state) is PermissionDecision.Denied)
    }
  }
}
