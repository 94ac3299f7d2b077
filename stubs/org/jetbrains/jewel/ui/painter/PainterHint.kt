// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): a hint that changes how an icon is painted.
package org.jetbrains.jewel.ui.painter

interface PainterHint
