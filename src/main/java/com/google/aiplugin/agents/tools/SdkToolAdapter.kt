/*
 * Lets tools written against the agent SDK run under the plugin's older Tool interface. The
 * adapter reads its name, description and argument descriptions from the SDK tool's class and
 * annotations by reflection. On a call, the handler builds a fresh tool-call step, wraps the older
 * ToolContext in OldApiToolContext and runs the SDK handler in a coroutine scope. It then turns
 * the step's response, and any file-edit payload, into the older Response. Permission checks go
 * through the older context's approval flow, and a rejection is written into the step's response.
 * The four concrete adapters at the end each bind one SDK tool.
 */
package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.intellij.openapi.vfs.LocalFileSystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.tools.search.FindFilesArgs
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.GrepToolArgs
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.google.aiplugin.agents.tools.write.WriteFileToolArgs
import com.google.aiplugin.rag.bm25.Bm25FindFilesTool
import com.google.aiplugin.rag.bm25.Bm25SearchTool
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.tools.FileInteractionReporter
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.agentsdk.tools.ToolExecutionDataHolder
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.tools.Response as SdkResponse
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import com.google.studiobot.agentsdk.tools.Tool as SdkTool
import com.google.studiobot.agentsdk.tools.ToolArgument as SdkToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext as SdkToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription as SdkToolDescription

/**
 * An agent-SDK tool offered to the older agent API (the chat's agent and its extension point
 * `com.google.aiplugin.agents.tool`): the call runs the SDK tool's handler in a context made from
 * the older API's one.
 */
abstract class SdkToolAdapter<A>(private val tool: SdkTool<A>) : Tool<A> {
  override val name: String
    get() = tool.name

  /**
   * Read on each access. It throws when the SDK tool's class lacks the SDK ToolDescription
   * annotation, and toPromptFunction treats that failure as a tool with no description.
   */
  override val toolDescription: ToolDescription
    get() {
      val d = tool::class.findAnnotation<SdkToolDescription>() ?: error("Missing @ToolDescription on tool $name")
      return ToolDescription(d.summary, d.description, d.instructions)
    }

  /** The argument descriptions, from the SDK annotations on the argument class's properties. */
  override val toolArguments: Map<KParameter, ToolArgument>?
    get() {
      // getArgKlass(this) resolves A through the concrete subclass, e.g. FindFilesArgs for
      // FindFilesAgentTool, because each subclass fixes the Tool<A> supertype.
      val klass = getArgKlass(this)
      val properties = klass.members.associateBy { it.name }
      // Pairs each primary-constructor parameter with the class member of the same name and keeps
      // only the parameters whose member carries the SDK ToolArgument annotation. The result is
      // null when the class has no primary constructor.
      return klass.primaryConstructor?.parameters?.mapNotNull { p ->
        properties[p.name]?.findAnnotation<SdkToolArgument>()?.let { p to ToolArgument(it.description) }
      }?.toMap()
    }

  override fun createHandler(context: ToolContext, args: A): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response = coroutineScope {
        // The step starts with empty arguments and collects the SDK handler's response and
        // payload. A new trajectory is created for the session id on every call.
        val step = MutableToolCallStepImpl(tool.name, emptyMap())
        // The scope passed in belongs to coroutineScope, so coroutines the SDK handler launches in
        // it must finish before handle returns.
        tool.createHandler(OldApiToolContext(context, this), args).run(step, TrajectoryImpl(context.invocationContext.sessionId))
        val response = step.response
        // Maps the SDK status to the older enum by constant name. A name the older enum lacks
        // becomes ERROR_OCCURRED instead of throwing.
        val status = runCatching { Response.ToolExecutionStatus.valueOf(response.executionStatus.name) }.getOrDefault(Response.ToolExecutionStatus.ERROR_OCCURRED)
        // A file edit is handed on as the call's file change (the changes drawer lists it).
        val change =
          (step.payload as? FileEditToolPayload<*>)?.takeIf { !response.isError }?.diffInfo?.let { diff ->
            val edit = step.payload as FileEditToolPayload<*>
            // The virtual file is null when nothing is found at the path. wasAdded comes from the
            // payload's new-file flag.
            FileChange(context.invocationContext.sessionId, Path.of(edit.absolutePath), LocalFileSystem.getInstance().findFileByPath(edit.absolutePath), diff, wasAdded = edit.isNewFile)
          }
        // Only a successful call carries the file change, as a one-element list or null. An error
        // carries just the message and the mapped status.
        if (response.isError) Response.error(response.message, status) else Response.success(response.message, executionStatus = status, fileChanges = change?.let(::listOf))
      }
    }

  /** The SDK's tool context over the older API's one. */
  private class OldApiToolContext(private val context: ToolContext, override val scope: CoroutineScope) : SdkToolContext {
    private val invocation = context.invocationContext

    override val project = context.project
    override val permissionChecker = context.permissions
    override val documentTracker = invocation.documentTracker
    override val executionData: ToolExecutionDataHolder? = null
    /**
     * Only the model id is carried over. It is empty when the invocation has no model or the model
     * has no config.
     */
    override val modelConfig = ModelConfig(id = invocation.model?.config()?.id ?: "")

    override val sessionStorage: SessionStorage =
      object : SessionStorage {
        // The root is found as the parent of the storage path for an empty tool name, that is, the
        // directory holding the per-tool storage.
        override val root: Path get() = invocation.sessionStorage.getToolStorage("").parent
        // The root is the only allow-listed location.
        override val allowListedLocations: List<Path> get() = listOf(root)

        // Storage is keyed by the step's tool name alone.
        override fun getToolStorage(step: MutableToolCallStep): Path = invocation.sessionStorage.getToolStorage(step.toolName)
      }

    /** The older API keeps no record of the files its tools touch. */
    override val fileInteractionReporter =
      object : FileInteractionReporter {
        override fun registerInteraction(file: VirtualFile, type: FileInteractionListener.InteractionType) {}
      }

    /** The older API has no way to put other questions to the user; the adapted tools ask none. */
    override suspend fun <ResultT> requestUserInput(step: MutableToolCallStep, request: com.google.studiobot.agentsdk.tools.UserRequest<ResultT>): ResultT =
      throw UnsupportedOperationException("The older agent API cannot ask the user for input")

    /**
     * Waits on the older context's approval flow. Only an explicit Rejected denies the action;
     * every other result allows it.
     */
    override suspend fun isPermissionApproved(step: MutableToolCallStep, request: PermissionRequest): Boolean {
      val status = context.getAndWaitForPermission(request) {}
      if (status == UserApprovalProvider.ApprovalStatus.Rejected) {
        // The rejection is stored in the step, and handle then reads it back as an error Response.
        // Its status goes through the same by-name mapping.
        step.response = SdkResponse.error("The user did not allow it: ${request.displayName()}", ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL)
        return false
      }
      return true
    }
  }
}

/**
 * Each concrete adapter fixes A to its SDK tool's argument class, which lets getArgKlass read A
 * from the Tool<A> supertype.
 */
class FindFilesAgentTool : SdkToolAdapter<FindFilesArgs>(Bm25FindFilesTool())

class GrepAgentTool : SdkToolAdapter<GrepToolArgs>(GrepTool())

class CodeSearchAgentTool : SdkToolAdapter<Bm25SearchTool.Args>(Bm25SearchTool())

class WriteFileAgentTool : SdkToolAdapter<WriteFileToolArgs>(WriteFileTool())
