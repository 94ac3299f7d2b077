// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the opt-in marker of its experimental API.
package org.jetbrains.jewel.foundation

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalJewelApi
