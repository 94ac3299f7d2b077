// Stand-in for Jewel's org.jetbrains.jewel.ui.icon.IntelliJIconKey: an icon named by its path.
package org.jetbrains.jewel.ui.icon

class IntelliJIconKey(val path: String, val iconClass: Class<*>)
