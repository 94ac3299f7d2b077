/*
 * Fetches MCP server listings from the default registry or a custom http(s) registry, decodes the
 * JSON reply and collapses duplicate entries into one list. fetchServers checks the URL and routes
 * the default registry to fetchOfficialServers. A custom registry gets the standard path and
 * search parameters added before the request. Both paths pass the decoded response to
 * processResponse, which merges entries by name, then by normalized title, description or
 * repository, and finally sorts or filters by the query. The only shared state is the unqueried
 * official list, kept in a volatile field that is written under a mutex.
 */
package com.google.aiplugin.mcp.config

import com.google.aiplugin.mcp.McpHostBundle
import com.google.aiplugin.mcp.McpHostImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.io.HttpRequests
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

/**
 * Service for fetching and searching MCP servers from the official MCP Registry or a custom registry.
 */
@Service(Service.Level.APP)
class McpRegistryService {

    /**
     * Fetch failures come back as Error with a message for the user rather than as exceptions, so
     * callers only branch on the result type.
     */
    sealed class FetchResult {
        data class Success(val servers: List<McpRegistryEntry>) : FetchResult()
        data class Error(val message: String) : FetchResult()
    }

    /**
     * Volatile so the lock-free read in fetchOfficialServers sees a list stored by another thread.
     * Null means not loaded yet. Only the unqueried official list is kept, and nothing in this
     * class clears it.
     */
    @Volatile
    private var officialServersCache: List<McpRegistryEntry>? = null

    /**
     * Serializes the first load of the official list so that concurrent callers with no query
     * share one request. It suspends rather than blocking a thread.
     */
    private val officialCacheMutex = Mutex()

    companion object {
        const val DEFAULT_REGISTRY_URL = "https://registry.modelcontextprotocol.io/v0.1/servers"

        @JvmStatic
        fun getInstance(): McpRegistryService = service()

        fun normalizeUrl(url: String): String {
            return url.trim().lowercase(Locale.ROOT).removeSuffix("/")
        }
    }

    /**
     * Fetches the list of MCP servers from the registry.
     * Caches the official registry results to avoid redundant network calls.
     */
    suspend fun fetchServers(registryUrl: String? = null, query: String? = null): FetchResult {
        // The HTTP call below blocks, so the whole fetch runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            var baseUrl = if (registryUrl.isNullOrBlank()) DEFAULT_REGISTRY_URL else registryUrl

            // Comparing normalized forms means case, surrounding spaces or a trailing slash can't
            // send the default registry down the uncached custom path.
            val isDefaultRegistry = normalizeUrl(baseUrl) == normalizeUrl(DEFAULT_REGISTRY_URL)

            // If it's the official registry, use the cache if no specific query is provided
            if (isDefaultRegistry) {
                return@withContext fetchOfficialServers(query)
            }

            // Only http(s) URLs with something after the scheme are accepted
            if (baseUrl.startsWith("http://", true) || baseUrl.startsWith("https://", true)) {
                if (baseUrl.substringAfter("://").isEmpty()) {
                    return@withContext FetchResult.Error(McpHostBundle.message("mcp.registry.error.invalid.url"))
                }
            } else {
                return@withContext FetchResult.Error(McpHostBundle.message("mcp.registry.error.invalid.url"))
            }

            // If it's a custom registry, and it doesn't have a path, assume it follows the standard MCP discovery spec path
            if (!isDefaultRegistry && !baseUrl.contains("/v0.1/servers") && !baseUrl.contains("/api/")) {
                val queryIndex = baseUrl.indexOf('?')
                baseUrl = if (queryIndex != -1) {
                    val base = baseUrl.substring(0, queryIndex).removeSuffix("/")
                    val queryString = baseUrl.substring(queryIndex)
                    "$base/v0.1/servers$queryString"
                } else {
                    "${baseUrl.removeSuffix("/")}/v0.1/servers"
                }
            }

            val url = if (query.isNullOrBlank()) {
                baseUrl
            } else {
                // Form encoding turns spaces into "+", so "git hub" is sent as "git+hub".
                val encodedQuery = URLEncoder.encode(query, "UTF-8")
                // Uses "&" when the base URL already carries its own query string, so existing
                // parameters are kept.
                val separator = if (baseUrl.contains("?")) "&" else "?"
                // Pass the query under both common search parameter names
                "$baseUrl${separator}search=$encodedQuery&q=$encodedQuery"
            }

            try {
                // Allows 5 seconds to connect and 10 seconds to read. The catch block below picks
                // friendly messages by looking for status-code text in the exception message.
                val responseText = HttpRequests.request(url)
                    .accept("application/json")
                    .connectTimeout(5000)
                    .readTimeout(10000)
                    .readString()

                val response = McpHostImpl.mcpJson.decodeFromString(
                    McpRegistryResponse.serializer(),
                    responseText
                )

                FetchResult.Success(processResponse(response, query))
            } catch (e: Exception) {
                val message = e.message ?: ""
                // Order matters. An unknown host is checked first, then the 400 and 404 texts,
                // then a blank message. Anything else is shown to the user unchanged.
                val friendlyMessage = when {
                    e is UnknownHostException -> {
                        // If the URL can't be parsed again for its host, the message falls back to
                        // naming "registry".
                        val host = try { URL(url).host } catch (ce: Exception) { "registry" }
                        "Can't connect to $host"
                    }
                    message.contains("status code 400") -> "No servers found or invalid search query."
                    message.contains("status code 404") -> "Registry service not available."
                    message.isBlank() -> "Unknown error fetching registry"
                    else -> message
                }
                // The log keeps the full URL and the raw message, while the caller only receives
                // the friendly text.
                McpHostImpl.LOG.warn("Failed to fetch MCP servers from registry: $url - $message", e)
                FetchResult.Error(friendlyMessage)
            }
        }
    }

    /**
     * Fetches from the official registry.
     * If a query is provided, it performs a fresh search that is not cached.
     * Otherwise, it uses a persistent cache for the core list.
     */
    private suspend fun fetchOfficialServers(query: String?): FetchResult {
        try {
            val servers = if (!query.isNullOrBlank()) {
                // Perform a fresh search specifically for what the user requested
                val encodedQuery = withContext(Dispatchers.IO) {
                    URLEncoder.encode(query, "UTF-8")
                }
                // Pass the query under both search parameter names
                val url = "$DEFAULT_REGISTRY_URL?q=$encodedQuery&search=$encodedQuery"
                // A queried search goes to the network on every call and is never cached, because
                // its result depends on the query.
                val responseText = HttpRequests.request(url)
                    .accept("application/json")
                    .connectTimeout(5000)
                    .readTimeout(10000)
                    .readString()
                val response = McpHostImpl.mcpJson.decodeFromString(McpRegistryResponse.serializer(), responseText)
                processResponse(response, query)
            } else {
                // If no query, try to use the persistent memory cache first
                val cached = officialServersCache
                // Fast path without taking the lock once the list has been loaded.
                if (cached != null) return FetchResult.Success(cached)

                // Load and cache the full list once, even with concurrent callers
                officialCacheMutex.withLock {
                    // Checked again under the lock, so a caller that waited on the mutex reuses
                    // the list the previous holder stored. The cache is set only after a
                    // successful decode, so a failure leaves it null and the next call retries.
                    officialServersCache ?: run {
                        val responseText = HttpRequests.request(DEFAULT_REGISTRY_URL)
                            .accept("application/json")
                            .connectTimeout(5000)
                            .readTimeout(10000)
                            .readString()
                        val response = McpHostImpl.mcpJson.decodeFromString(McpRegistryResponse.serializer(), responseText)
                        processResponse(response, null).also { officialServersCache = it }
                    }
                }
            }

            return FetchResult.Success(servers)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine can stop, instead of being reported as a
            // fetch error.
            if (e is CancellationException) throw e
            McpHostImpl.LOG.warn("Failed to fetch from official registry", e)
            // Unlike the custom path, this returns the raw exception message.
            return FetchResult.Error(e.message ?: "Unknown error fetching official registry")
        }
    }

    /**
     * Processes the registry response by grouping, merging, and filtering servers.
     */
    @VisibleForTesting
    fun processResponse(response: McpRegistryResponse, query: String?): List<McpRegistryEntry> {
        // The first pass groups envelopes sharing server.name, usually versions of one server. The
        // server data comes from the envelope flagged isLatest, or else from the last envelope in
        // response order.
        val mergedByName = response.servers
            .groupBy { it.server.name }
            .map { (_, envelopes) ->
                val bestEnvelope = envelopes.firstOrNull { it._meta?.official?.isLatest == true }
                    ?: envelopes.last()

                val server = bestEnvelope.server

                // A server counts as official if any envelope has official metadata whose status
                // is not inactive or deprecated; a missing status still counts. It is active only
                // if no envelope has either status. For example, statuses "active" and
                // "Deprecated" give official true and active false.
                val isOfficial = envelopes.any {
                    val status = it._meta?.official?.status?.lowercase()
                    it._meta?.official?.let { _ -> status != "inactive" && status != "deprecated" } == true
                }

                val isActive = envelopes.all {
                    val status = it._meta?.official?.status?.lowercase()
                    status != "inactive" && status != "deprecated"
                }

                // Envelope-level publisher data wins over server-level data, taking the first
                // non-null value across envelopes.
                val publisher = envelopes.firstNotNullOfOrNull { it._meta?.publisherProvided?.publisher ?: it.server._meta?.publisherProvided?.publisher }
                val license = envelopes.firstNotNullOfOrNull { it._meta?.publisherProvided?.license ?: it.server._meta?.publisherProvided?.license }
                // This takes the first updatedAt found, not the newest one.
                val lastUpdated = envelopes.firstNotNullOfOrNull { it._meta?.official?.updatedAt }
                // Packages and remotes from all versions are combined, keeping the first entry per
                // identifier or URL.
                val packages = envelopes.flatMap { it.server.packages }.distinctBy { it.identifier }
                val remotes = envelopes.flatMap { it.server.remotes }.distinctBy { it.url }

                server.copy(
                    publisher = publisher,
                    license = license,
                    lastUpdated = lastUpdated,
                    packages = packages,
                    remotes = remotes,
                    isOfficial = isOfficial,
                    isActive = isActive
                )
            }

        // The second pass merges entries with different names that describe the same server. A
        // title "My  Server" with description "Does X" gets the key "td:my server|does x".
        // Descriptions are cut to 100 characters, so texts that differ only after that point
        // merge. The prefixes keep the different key kinds from colliding.
        val finalServers = mergedByName.groupBy { server ->
            val normalizedTitle = server.title?.normalizeString()
            val normalizedDesc = server.description?.normalizeString()?.take(100)
            val normalizedRepo = server.repository?.url?.normalizeRepo()

            when {
                normalizedTitle != null && normalizedDesc != null -> "td:$normalizedTitle|$normalizedDesc"
                normalizedTitle != null && normalizedRepo != null -> "tr:$normalizedTitle|$normalizedRepo"
                normalizedTitle != null -> "t:$normalizedTitle"
                else -> "n:${server.name}"
            }
        }.map { (_, servers) ->
            if (servers.size == 1) servers[0]
            else {
                // A missing lastUpdated compares as the empty string, so it loses to any present
                // value. The values are compared as strings.
                val best = servers.firstOrNull { it.isOfficial }
                    ?: servers.maxByOrNull { it.lastUpdated ?: "" }
                    ?: servers.first()
                val otherServers = servers - best
                // The best entry's packages and remotes take precedence
                val orderedServers = listOf(best) + otherServers

                // The best entry's fields win, and gaps are filled from the other entries.
                // lastUpdated becomes the newest value in the group, and both flags are worked out
                // again across the group.
                best.copy(
                    title = best.title ?: servers.firstNotNullOfOrNull { it.title },
                    description = best.description.ifBlank {
                        servers.firstOrNull { it.description.isNotBlank() }?.description ?: ""
                    },
                    publisher = best.publisher ?: servers.firstNotNullOfOrNull { it.publisher },
                    license = best.license ?: servers.firstNotNullOfOrNull { it.license },
                    lastUpdated = servers.mapNotNull { it.lastUpdated }.maxOrNull(),
                    packages = orderedServers.flatMap { it.packages }.distinctBy { it.identifier },
                    remotes = orderedServers.flatMap { it.remotes }.distinctBy { it.url },
                    isOfficial = servers.any { it.isOfficial },
                    isActive = servers.all { it.isActive }
                )
            }
        }

        val words = toWords(query)
        // With no query words the list is only sorted by the comparator; otherwise filterAndSort
        // handles it.
        return if (words.isEmpty()) {
            finalServers.sortedWith(McpRegistryEntry.OFFICIAL_NAME_COMPARATOR)
        } else {
            filterAndSort(finalServers, words)
        }
    }

    /**
     * Lowercases, collapses runs of whitespace to one space and trims, so "  My\tServer " becomes
     * "my server".
     */
    private fun String.normalizeString(): String? {
        return lowercase().replace(Regex("\\s+"), " ").trim()
    }

    private fun String.normalizeRepo(): String? {
        return lowercase()
            .removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("www.")
            .removeSuffix(".git")
            .removeSuffix("/")
    }
}
