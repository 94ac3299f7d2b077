/*
 * Presents one conversation through a proxy that can hold either a fully loaded conversation (a
 * ManagedConversation) or a lightweight HollowConversation that carries only persisted metadata.
 * Methods that need the full conversation call ensureHydrated, which loads the hollow form on the
 * IO dispatcher under a mutex and swaps it into the delegate flow. tryEvict does the reverse: it
 * saves and shuts down an idle conversation and puts a hollow one back in its place. Registered
 * listeners are kept locally and moved onto each new delegate. The metadata and state flows switch
 * to whichever delegate is current.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project

import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A [Conversation] implementation that wraps an underlying mutable [Conversation] instance. */
class ConversationProxy
/**
 * The constructor is private, so instances come only from create (starts loaded) or load (starts
 * hollow).
 */
private constructor(
  initialDelegate: Conversation,
  private val project: Project,
  private val environment: AgentEnvironment,
  private val scope: CoroutineScope,
  private val clock: Clock,
  private val listener: Listener? = null,
) : Conversation, ManagedConversation {

  // Both callbacks run after the delegate has been swapped, while the proxy's mutex is still held.
  interface Listener {
    fun onConversationHydrated(proxy: ConversationProxy)

    fun onConversationEvicted(proxy: ConversationProxy)
  }

  private val LOG = thisLogger()

  // Holds either a ManagedConversation or a HollowConversation; the metadata and state flows below
  // are derived from it.
  private val delegate = MutableStateFlow(initialDelegate)
  // Serializes hydration, eviction, shutdown and stop, so a conversation cannot be loaded and
  // evicted at the same time.
  private val mutex = Mutex()
  // Kept here so that listeners survive delegate swaps and can be attached to each newly hydrated
  // delegate.
  private val listeners = CopyOnWriteArrayList<ConversationListener>()
  // Number of coroutines currently collecting state; eviction is skipped while this is above zero.
  private val activeSubscribers = AtomicInteger(0)

  // Only ensureHydrated refreshes this; tryEvict takes the later of this value and the metadata's
  // last modification time.
  private var lastAccessTime = clock.now().toEpochMilliseconds()

  suspend fun hydrate(): ConversationProxy {
    ensureHydrated()
    return this
  }

  override suspend fun shutdown(save: Boolean) {
    mutex.withLock { (delegate.value as? ManagedConversation)?.shutdown(save) }
  }

  // Returns the current delegate unchanged if it is already managed, otherwise loads it; the cast
  // below expects every non-managed delegate to be hollow.
  internal suspend fun ensureHydrated(): Conversation =
    mutex.withLock {
      lastAccessTime = clock.now().toEpochMilliseconds()
      val current = delegate.value
      if (current is ManagedConversation) return current
      val hollow = current as HollowConversation

      LOG.info("Hydrating conversation ${hollow.id}")

      var exception: Throwable? = null

      val result = Ref.ObjectRef<Conversation>()
      try {
        withContext(Dispatchers.IO) {
          result.element = hollow.load(project, environment, scope, clock)
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        LOG.error(e)
        exception = e
      }

      // If loading threw, result.element is still null, and the delegate becomes a
      // ConversationWithLoadFailure built from the persisted metadata, carrying the exception
      // message.
      val newDelegate =
        result.element
          ?: ConversationWithLoadFailure.create(
            hollow.persistedMetadata,
            hollow.dir,
            exception?.message,
          )

      // Listeners are attached before the delegate is published, so they are already in place once
      // other code can see the new delegate.
      for (l in listeners) {
        newDelegate.addListener(l)
      }
      delegate.value = newDelegate
      listener?.onConversationHydrated(this)
      newDelegate
    }

  // The default threshold is 1,800,000 ms. The unlocked check is a cheap early exit; the state is
  // checked again under the lock because it may have changed.
  suspend fun tryEvict(threshold: Long = 30.minutes.inWholeMilliseconds) {
    // We're only interested in shutting down ManagedConversations.
    val initial = delegate.value
    if (initial !is ManagedConversation) return
    mutex.withLock {
      val current = delegate.value
      if (current !is ManagedConversation) return

      val meta = metadata.value
      if (meta.status == ConversationStatus.RUNNING) {
        // Do not evict conversations where the agent is still running
        return
      }
      if (activeSubscribers.get() > 0) {
        // Do not evict conversations that are still in use
        return
      }
      val now = clock.now().toEpochMilliseconds()
      // Example: lastModificationTime 1,000,000, lastAccessTime 2,000,000, now 3,700,000 gives a
      // gap of 1,700,000, which is within the threshold, so the conversation is kept; at now
      // 3,900,000 the gap is 1,900,000 and it is evicted.
      val lastActivity = max(meta.timestamps.lastModificationTime, lastAccessTime)

      if ((now - lastActivity) <= threshold) {
        // Do not evict conversations with recent activity
        return
      }

      LOG.info("Evicting conversation ${meta.id} due to inactivity")

      // Snapshots everything needed to rebuild the conversation later, including the trajectory's
      // next id so that new step ids continue the same sequence.
      val persistedMetadata =
        PersistedMetadata(
          id = meta.id,
          agentConfiguration = current.conversationAgentConfiguration.asData(),
          title = meta.title,
          trajectoryNextId = current.conversationTrajectory.nextIdCounter.get(),
          creationTime = meta.timestamps.creationTime,
          lastUserQueryTime = meta.timestamps.lastUserQueryTime,
          lastModificationTime = meta.timestamps.lastModificationTime,
          hasCustomTitle = meta.hasCustomTitle,
        )

      // The directory is the conversation storage root resolved by the conversation id.
      val dir =
        project.getConversationStorage(environment.conversationStoragePathProvider).resolve(meta.id)

      val hollow =
        HollowConversation(persistedMetadata, dir, current.conversationAgentConfiguration)

      // Listeners are detached from the old delegate but stay in listeners, so the next hydration
      // re-attaches them.
      for (l in listeners) {
        current.removeListener(l)
      }

      // Shut down and save the conversation
      current.shutdown(true)

      // The conversation is saved before the hollow delegate replaces it.
      delegate.value = hollow
      listener?.onConversationEvicted(this)
    }
  }

  // Attaches to whatever the current delegate is, hollow or managed, and records the listener for
  // future swaps.
  override fun addListener(listener: ConversationListener) {
    listeners.add(listener)
    delegate.value.addListener(listener)
  }

  override fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
    delegate.value.removeListener(listener)
  }

  override suspend fun configureWith(
    modelApi: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    // Each operation that changes or uses conversation contents hydrates first, so callers never
    // have to hydrate explicitly.
    ensureHydrated().configureWith(modelApi, runConfig, generationConfig)
  }

  override suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    ensureHydrated().submitUserQuery(text, blobs, payloads)
  }

  override suspend fun rollback(removeLastUserQuery: Boolean) {
    ensureHydrated().rollback(removeLastUserQuery)
  }

  override suspend fun clear() {
    ensureHydrated().clear()
  }

  override suspend fun rename(newTitle: String) {
    ensureHydrated().rename(newTitle)
  }

  override suspend fun stop() {
    // Runs under the lock but without hydrating, so stopping a hollow conversation never triggers
    // a load.
    mutex.withLock { delegate.value.stop() }
  }

  override fun resetPlanningMode() {
    // Acts on the current delegate directly, with no lock and no hydration.
    delegate.value.resetPlanningMode()
  }

  override suspend fun getExportMetadataAndSteps(): Pair<String, String> {
    // The cast expects ensureHydrated to have produced a ManagedConversation.
    return (ensureHydrated() as ManagedConversation).getExportMetadataAndSteps()
  }

  // flatMapLatest drops the old delegate's metadata flow whenever the delegate changes. Eager
  // sharing in scope keeps value current even when nothing is collecting.
  override val metadata: StateFlow<ConversationMetadata> =
    delegate
      .flatMapLatest {
        when (it) {
          is ManagedConversation -> it.metadata
          is HollowConversation -> it.metadata
        }
      }
      .stateIn(scope, SharingStarted.Eagerly, initialDelegate.metadata.value)

  private val _internalState: StateFlow<ConversationState> =
    delegate
      .flatMapLatest {
        if (it is ManagedConversation) {
          it.state
        } else {
          // A hollow conversation is never running, so it reports READY.
          MutableStateFlow(ConversationState(ConversationStatus.READY, metadata = it.metadata.value))
        }
      }
      .stateIn(scope, SharingStarted.Eagerly, initialDelegate.state.value)

  // Counts active collectors so that conversations in use are not evicted.
  override val state: StateFlow<ConversationState> =
    object : StateFlow<ConversationState> {
      override val value: ConversationState
        get() = _internalState.value

      override val replayCache: List<ConversationState>
        get() = _internalState.replayCache

      // A StateFlow collect never returns normally, so the count drops only when the collector is
      // cancelled or throws. Reading value or replayCache is not counted.
      override suspend fun collect(collector: FlowCollector<ConversationState>): Nothing {
        activeSubscribers.incrementAndGet()
        try {
          _internalState.collect(collector)
        } finally {
          activeSubscribers.decrementAndGet()
        }
      }
    }

  // Fixed at construction; the id does not change when the delegate is swapped.
  override val id = initialDelegate.id

  // Valid only while the delegate is managed; on a hollow delegate the cast throws.
  override val conversationAgentConfiguration: AgentConfiguration
    get() = (delegate.value as ManagedConversation).conversationAgentConfiguration

  override val conversationTrajectory: DefaultTrajectory
    get() = (delegate.value as ManagedConversation).conversationTrajectory

  override suspend fun getBlobFactory(): BlobFactory {
    return ensureHydrated().getBlobFactory()
  }

  @VisibleForTesting
  internal fun isHydratedForTest(): Boolean =
    delegate.value is ManagedConversation && delegate.value !is ConversationWithLoadFailure

  @VisibleForTesting internal fun getDelegateForTest(): Conversation = delegate.value

  companion object {
    fun create(
      agentConfiguration: AgentConfiguration,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      listener: Listener? = null,
    ): ConversationProxy {
      // The flag chooses the implementation. initializeNewConversation is false, and the proxy
      // starts already hydrated.
      val hydratedDelegate =
        if (StudioBotFlags.getInstance().useDelegateConversation()) {
          DefaultConversation(
            agentConfiguration,
            blobFactory = null,
            project,
            environment,
            scope,
            initializeNewConversation = false,
            clock = clock,
          )
        } else {
          TopLevelConversation(
            agentConfiguration,
            blobFactory = null,
            project,
            environment,
            scope,
            initializeNewConversation = false,
            clock = clock,
          )
        }
      return ConversationProxy(
        hydratedDelegate,
        project,
        environment,
        scope,
        clock,
        listener,
      )
    }

    /**
     * Reads only the metadata and returns a hollow proxy, so the full contents load on first use.
     * It returns null when no metadata is read or the version is above 2; for example, version 3
     * is logged and skipped.
     */
    suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      listener: Listener? = null,
    ): ConversationProxy? {
      val conversationMetadata =
        if (StudioBotFlags.getInstance().useDelegateConversation()) {
          DefaultConversation.readMetadata(directory)
        } else {
          TopLevelConversation.readMetadata(directory)
        }
      if (conversationMetadata == null) return null

      if (conversationMetadata.version > 2) {
        thisLogger()
          .info(
            "Conversation with metadata (${conversationMetadata.version}) " +
              "ignored (max supported 2): $directory"
          )
        return null
      }

      val agentConfiguration =
        AgentConfigurations.fromData(conversationMetadata.agentConfiguration)

      val hollow = HollowConversation(conversationMetadata, directory, agentConfiguration)
      return ConversationProxy(hollow, project, environment, scope, clock, listener)
    }
  }
}
