package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The supervisor of supervised agent mode: it asks a model whether a request is safe, and keeps
 * the requests approved in this session.
 */
interface AgentSupervisorService {
  val cacheMutex: Mutex
  val sessionPermissionCache: MutableSet<PermissionRequest>

  suspend fun evaluate(
    project: Project,
    request: PermissionRequest,
    model: ModelApi,
    userGoal: String?,
    supervisorModelService: SupervisorModelService? = null,
    history: List<Step>? = null,
  ): PermissionDecision

  suspend fun addApproved(request: PermissionRequest) {
    cacheMutex.withLock { sessionPermissionCache.add(request) }
  }
}

/** Whether the same operation as [request] was approved before in this session. */
suspend fun AgentSupervisorService.isPreviouslyApproved(project: Project, request: PermissionRequest): Boolean =
  cacheMutex.withLock { sessionPermissionCache.contains(request) }

/**
 * The approved requests of a session, for `Collections.newSetFromMap`: two requests are the same
 * when they are of the same kind and describe the same operation.
 */
class SessionPermissionCache : AbstractMutableMap<PermissionRequest, Boolean>() {
  private val byKey = LinkedHashMap<String, Pair<PermissionRequest, Boolean>>()

  private fun keyOf(request: PermissionRequest): String = request::class.java.name + "\n" + request.displayName()

  override fun put(key: PermissionRequest, value: Boolean): Boolean? = byKey.put(keyOf(key), key to value)?.second

  override fun get(key: PermissionRequest): Boolean? = byKey[keyOf(key)]?.second

  override fun containsKey(key: PermissionRequest): Boolean = byKey.containsKey(keyOf(key))

  override fun remove(key: PermissionRequest): Boolean? = byKey.remove(keyOf(key))?.second

  override val entries: MutableSet<MutableMap.MutableEntry<PermissionRequest, Boolean>>
    get() =
      object : AbstractMutableSet<MutableMap.MutableEntry<PermissionRequest, Boolean>>() {
        override val size: Int
          get() = byKey.size

        override fun add(element: MutableMap.MutableEntry<PermissionRequest, Boolean>): Boolean =
          put(element.key, element.value) == null

        override fun iterator(): MutableIterator<MutableMap.MutableEntry<PermissionRequest, Boolean>> {
          val inner = byKey.entries.iterator()
          return object : MutableIterator<MutableMap.MutableEntry<PermissionRequest, Boolean>> {
            override fun hasNext(): Boolean = inner.hasNext()

            override fun next(): MutableMap.MutableEntry<PermissionRequest, Boolean> {
              val (request, approved) = inner.next().value
              return java.util.AbstractMap.SimpleEntry(request, approved)
            }

            override fun remove() = inner.remove()
          }
        }
      }
}

/** Runs the supervisor for a conversation, with the model of that conversation. */
interface SupervisorModelService {
  /** The supervisor's reply to [request], or null to let the supervisor stream the model itself. */
  suspend fun generateContent(request: com.google.studiobot.datamodel.models.ModelRequest): String?

  suspend fun evaluate(project: Project, request: PermissionRequest, userGoal: String?): PermissionDecision
}
