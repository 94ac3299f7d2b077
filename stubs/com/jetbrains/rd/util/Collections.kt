// Stand-in for the rd framework's com.jetbrains.rd.util collection helpers (the called ones).
package com.jetbrains.rd.util

/** The map's first entry in iteration order, or null when it is empty. */
fun <K, V> Map<K, V>.firstOrNull(): Map.Entry<K, V>? = entries.firstOrNull()
