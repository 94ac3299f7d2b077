/*
 * Keeps roadmaps in memory in front of a per-project disk store, with one mutex per roadmap id for
 * disk work. Reads try memory first, then load from disk under the lock and cache the result.
 * Updates write memory, set lastUpdatedId and then persist, all under the lock. Clearing drops
 * both copies and the mutex.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.data

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Service(Service.Level.PROJECT)
class RoadmapRepositoryImpl @VisibleForTesting internal constructor(
  private val localStore: RoadmapLocalDataSource,
  private val inMemoryStore: RoadmapInMemoryDataSource,
) : RoadmapRepository {

  /**
   * The platform uses this constructor to create the project service with real stores.
   */
  constructor(project: Project) : this(
    localStore = RoadmapLocalDataSource(project),
    inMemoryStore = RoadmapInMemoryDataSource()
  )

  private val sessionMutexes = ConcurrentHashMap<String, Mutex>()

  /** The id of the roadmap updated last in this project, which the roadmap tool window shows. */
  val lastUpdatedId = MutableStateFlow<String?>(null)

  private fun getMutex(id: String): Mutex {
    return sessionMutexes.computeIfAbsent(id) { Mutex() }
  }

  private suspend fun <T> withIdLock(id: String, block: suspend () -> T): T {
    var mutex = getMutex(id)
    mutex.lock()
    // Retry if clearSessionCache removed this mutex between lookup and lock, so every caller for
    // one id locks the mutex currently in the map.
    while (sessionMutexes[id] !== mutex) {
      mutex.unlock()
      mutex = getMutex(id)
      mutex.lock()
    }
    try { return block() } finally { mutex.unlock() }
  }

  override suspend fun getRoadmap(id: String): Roadmap? {
    // A memory hit returns without locking, and only a miss touches disk.
    inMemoryStore.get(id)?.let { return it }

    val disk = withIdLock(id) {
      // A missing file counts as no roadmap, so the method returns null and caches nothing.
      try { localStore.load(id) } catch (e: java.io.FileNotFoundException) { null }
    } ?: return null
    inMemoryStore.update(disk)
    return disk
  }

  override suspend fun updateRoadmap(roadmap: Roadmap): Boolean {
    // Returns the save result, and memory and lastUpdatedId change even when it is false.
    return withIdLock(roadmap.id) {
      // 1. Optimistic update
      inMemoryStore.update(roadmap)
      lastUpdatedId.value = roadmap.id
      // 2. Persist to disk
      localStore.save(roadmap)
    }
  }

  override fun observeRoadmap(id: String): Flow<Roadmap> {
    return inMemoryStore.observe(id)
  }

  override suspend fun clearSessionCache(id: String) {
    withIdLock(id) {
      inMemoryStore.clear(id)
      localStore.delete(id)
      // Dropped while locked; the next call for this id creates a new mutex.
      sessionMutexes.remove(id)
    }
  }
}
