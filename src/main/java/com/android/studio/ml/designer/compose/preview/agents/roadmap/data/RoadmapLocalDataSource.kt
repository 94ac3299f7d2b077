package com.android.studio.ml.designer.compose.preview.agents.roadmap.data

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Manages roadmap storage in the project directory structure. Stores roadmaps as JSON in
 * ${PROJECT_ROOT}/.agents/{session_id}/roadmaps/roadmap.json
 *
 * @param project The current IDE project
 * @param projectDirSupplier Optional supplier for project directory
 */
internal class RoadmapLocalDataSource(
    project: Project,
    private val projectDirSupplier: () -> File? = { ProjectUtil.guessProjectDir(project)?.let { File(it.path) } },
) {

    private val json = Json {
        prettyPrint = true
        // Extra fields in stored JSON are skipped rather than failing the decode.
        ignoreUnknownKeys = true
    }

    companion object {
        private const val BASE_PATH = ".agents"
        private const val ROADMAP_PATH = "roadmaps"
        private const val ROADMAP_FILE = "roadmap.json"
    }

    /**
     * Load roadmap from project directory
     * @param sessionId The session ID for the agent
     * @return The stored roadmap; throws if the project root cannot be resolved, the file is missing or cannot be read
     */
    suspend fun load(sessionId: String): Roadmap = withContext(Dispatchers.IO) {
        val filePath = getTaskFile(sessionId)
            ?: throw IllegalStateException("Cannot resolve project root directory")

        // A missing file raises a different exception than an unresolved project root, so callers
        // can tell the two apart.
        if (!filePath.exists()) {
            throw FileNotFoundException("Roadmap file not found for session $sessionId")
        }

        try {
            json.decodeFromString<Roadmap>(filePath.readText())
        } catch (e: Exception) {
            Logger.getInstance(CoroutineScope::class.java).warn("Failed to load roadmap from $filePath", e)
            throw e
        }
    }

    /**
     * Save roadmap to project directory
     * @param roadmap The roadmap to save
     * @return true if saved successfully, false otherwise
     */
    suspend fun save(roadmap: Roadmap): Boolean = withContext(Dispatchers.IO) {
        // The directory is keyed by roadmap.id, so load(sessionId) finds this file only when the
        // id equals that session ID.
        val filePath = try {
            getTaskFile(roadmap.id, createParentDir = true)
        } catch (e: IOException) {
            Logger.getInstance(CoroutineScope::class.java).error("Failed to save roadmap for session ${roadmap.id}", e)
            null
        } ?: return@withContext false
        // The temp file sits beside the target, for example roadmap.json.tmp, so the move stays
        // within one directory and file system.
        val tempFile = filePath.parent.resolve("${filePath.fileName}.tmp")

        return@withContext try {
            // Write to a temporary file first to ensure atomic save
            tempFile.writeText(json.encodeToString(roadmap))
            // Atomically move the temp file to the final file path
            try {
                // Replacing in one step means a concurrent load sees either the old or the new
                // JSON, never a partial write.
                Files.move(tempFile, filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // Fallback if atomic move is not supported
                Files.move(tempFile, filePath, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (e: IOException) {
            Logger.getInstance(CoroutineScope::class.java).error("Failed to save roadmap for session ${roadmap.id}", e)
            try {
                // This removes a leftover .tmp file so a failed write leaves only the previous
                // roadmap.
                Files.deleteIfExists(tempFile)
            } catch (ex: Exception) {
                // Ignore cleanup failure
            }
            false
        }
    }

    /**
     * Delete roadmap and all associated data.
     * @return true if deleted successfully, false otherwise
     */
    suspend fun delete(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        val baseDir = projectDirSupplier() ?: return@withContext false
        val sessionDir = File(baseDir, "$BASE_PATH/$sessionId")
        // This removes the whole session folder, not just roadmaps, and reports false when the
        // folder is already absent.
        if (sessionDir.exists()) sessionDir.deleteRecursively() else false
    }

    /**
     * Get file path for roadmap
     * @param sessionId The session ID for the agent
     * @param createParentDir Whether to create parent directories
     */
    private fun getTaskFile(sessionId: String, createParentDir: Boolean = false): Path? {
        val baseDir = projectDirSupplier() ?: return null
        val dirPath = baseDir.toPath().resolve(BASE_PATH).resolve(sessionId).resolve(ROADMAP_PATH)
        if (createParentDir) {
            // Only save creates directories, so a load for an unknown session leaves no empty
            // folders behind.
            dirPath.createDirectories()
        }
        return dirPath.resolve(ROADMAP_FILE)
    }
}
