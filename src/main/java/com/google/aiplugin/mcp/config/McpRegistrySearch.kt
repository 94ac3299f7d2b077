package com.google.aiplugin.mcp.config

/** The lower-case words of a search query. */
internal fun toWords(query: String?): List<String> =
  query.orEmpty().lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/**
 * The servers whose name, title or description hold every word; those with all words in the name
 * or title first, then official ones, then by name.
 */
internal fun filterAndSort(servers: List<McpRegistryEntry>, words: List<String>): List<McpRegistryEntry> {
  fun text(s: McpRegistryEntry) = "${s.name} ${s.title.orEmpty()} ${s.description}".lowercase()
  fun inName(s: McpRegistryEntry) = words.all { "${s.name} ${s.title.orEmpty()}".lowercase().contains(it) }
  return servers
    .filter { s -> words.all { text(s).contains(it) } }
    .sortedWith(compareByDescending<McpRegistryEntry> { inName(it) }.then(McpRegistryEntry.OFFICIAL_NAME_COMPARATOR))
}
