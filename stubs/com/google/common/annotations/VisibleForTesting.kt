// Stand-in for Guava's com.google.common.annotations.VisibleForTesting: marks members made visible for tests.
package com.google.common.annotations

@Retention(AnnotationRetention.BINARY)
annotation class VisibleForTesting
