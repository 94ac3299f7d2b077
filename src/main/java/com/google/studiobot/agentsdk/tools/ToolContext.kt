package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.ModelConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** What a running tool may use: the project, its scope, the permission gate, storage. */
interface ToolContext {
  val project: Project
  val scope: CoroutineScope
  val permissionChecker: PermissionChecker
  val sessionStorage: SessionStorage
  val documentTracker: AgentDocumentTracker
  val fileInteractionReporter: FileInteractionReporter
  val executionData: ToolExecutionDataHolder?
  val modelConfig: ModelConfig

  /** Makes blobs (images a tool hands to the model). */
  val blobFactory: BlobFactory
    get() = BlobFactory.InMemory

  /**
   * Whether [request] is allowed for the call [step]; suspends while the user is asked. A refusal
   * sets the step's response.
   */
  /** Shows [request] to the user for the call [step] and waits for the answer. */
  suspend fun <ResultT> requestUserInput(step: MutableToolCallStep, request: UserRequest<ResultT>): ResultT

  suspend fun isPermissionApproved(step: MutableToolCallStep, request: PermissionRequest): Boolean
}
