// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): keys of the IDE's own icons (the ones this project uses).
// The stand-in ships no IDE icon files; Icon draws a placeholder shape for a key whose file is absent.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Only a few groups and keys exist in this stub, while Jewel's object lists every icon of the
 * platform.
 */
@Suppress("ObjectPropertyName")
object AllIconsKeys {
  object Actions {
    val Checked: IntelliJIconKey = IntelliJIconKey("/actions/checked.svg", "/expui/actions/checked.svg", AllIconsKeys::class.java)
    val Close: IntelliJIconKey = IntelliJIconKey("/actions/close.svg", "/expui/actions/close.svg", AllIconsKeys::class.java)
    val CloseHovered: IntelliJIconKey = IntelliJIconKey("/actions/closeHovered.svg", "/expui/actions/closeHovered.svg", AllIconsKeys::class.java)
    val Collapseall: IntelliJIconKey = IntelliJIconKey("/actions/collapseall.svg", "/expui/actions/collapseall.svg", AllIconsKeys::class.java)
    val Copy: IntelliJIconKey = IntelliJIconKey("/actions/copy.svg", "/expui/actions/copy.svg", AllIconsKeys::class.java)
    val DependencyAnalyzer: IntelliJIconKey = IntelliJIconKey("/actions/dependencyAnalyzer.svg", "/expui/actions/dependencyAnalyzer.svg", AllIconsKeys::class.java)
    val Edit: IntelliJIconKey = IntelliJIconKey("/actions/edit.svg", "/expui/actions/edit.svg", AllIconsKeys::class.java)
    val Execute: IntelliJIconKey = IntelliJIconKey("/actions/execute.svg", "/expui/actions/execute.svg", AllIconsKeys::class.java)
    val Suspend: IntelliJIconKey = IntelliJIconKey("/actions/suspend.svg", "/expui/actions/suspend.svg", AllIconsKeys::class.java)
    val Expandall: IntelliJIconKey = IntelliJIconKey("/actions/expandall.svg", "/expui/actions/expandall.svg", AllIconsKeys::class.java)
    val ListFiles: IntelliJIconKey = IntelliJIconKey("/actions/listFiles.svg", "/expui/actions/listFiles.svg", AllIconsKeys::class.java)
    val OpenNewTab: IntelliJIconKey = IntelliJIconKey("/actions/openNewTab.svg", "/expui/actions/openNewTab.svg", AllIconsKeys::class.java)
    val Preview: IntelliJIconKey = IntelliJIconKey("/actions/preview.svg", "/expui/actions/preview.svg", AllIconsKeys::class.java)
    val Rollback: IntelliJIconKey = IntelliJIconKey("/actions/rollback.svg", "/expui/actions/rollback.svg", AllIconsKeys::class.java)
    val Search: IntelliJIconKey = IntelliJIconKey("/actions/search.svg", "/expui/actions/search.svg", AllIconsKeys::class.java)
  }

  object Debugger {
    val Console: IntelliJIconKey = IntelliJIconKey("/debugger/console.svg", "/expui/debugger/console.svg", AllIconsKeys::class.java)
  }

  object General {
    val Add: IntelliJIconKey = IntelliJIconKey("/general/add.svg", "/expui/general/add.svg", AllIconsKeys::class.java)
    val BalloonInformation: IntelliJIconKey = IntelliJIconKey("/general/balloonInformation.svg", "/expui/general/balloonInformation.svg", AllIconsKeys::class.java)
    val ChevronDown: IntelliJIconKey = IntelliJIconKey("/general/chevronDown.svg", "/expui/general/chevronDown.svg", AllIconsKeys::class.java)
    val ChevronUp: IntelliJIconKey = IntelliJIconKey("/general/chevronUp.svg", "/expui/general/chevronUp.svg", AllIconsKeys::class.java)
    val Close: IntelliJIconKey = IntelliJIconKey("/general/close.svg", "/expui/general/close.svg", AllIconsKeys::class.java)
    val ContextHelp: IntelliJIconKey = IntelliJIconKey("/general/contextHelp.svg", "/expui/general/contextHelp.svg", AllIconsKeys::class.java)
    val Delete: IntelliJIconKey = IntelliJIconKey("/general/delete.svg", "/expui/general/delete.svg", AllIconsKeys::class.java)
    val Error: IntelliJIconKey = IntelliJIconKey("/general/error.svg", "/expui/general/error.svg", AllIconsKeys::class.java)
    val Information: IntelliJIconKey = IntelliJIconKey("/general/information.svg", "/expui/general/information.svg", AllIconsKeys::class.java)
    val InspectionsOK: IntelliJIconKey = IntelliJIconKey("/general/inspectionsOK.svg", "/expui/general/inspectionsOK.svg", AllIconsKeys::class.java)
    val OpenDisk: IntelliJIconKey = IntelliJIconKey("/general/openDisk.svg", "/expui/general/openDisk.svg", AllIconsKeys::class.java)
    val Remove: IntelliJIconKey = IntelliJIconKey("/general/remove.svg", "/expui/general/remove.svg", AllIconsKeys::class.java)
    val Settings: IntelliJIconKey = IntelliJIconKey("/general/settings.svg", "/expui/general/settings.svg", AllIconsKeys::class.java)
    val Warning: IntelliJIconKey = IntelliJIconKey("/general/warning.svg", "/expui/general/warning.svg", AllIconsKeys::class.java)
    val Web: IntelliJIconKey = IntelliJIconKey("/general/web.svg", "/expui/general/web.svg", AllIconsKeys::class.java)
  }

  object Nodes {
    val Plugin: IntelliJIconKey = IntelliJIconKey("/nodes/plugin.svg", "/expui/nodes/plugin.svg", AllIconsKeys::class.java)
    val Folder: IntelliJIconKey = IntelliJIconKey("/nodes/folder.svg", "/expui/nodes/folder.svg", AllIconsKeys::class.java)
  }

  object FileTypes {
    val Text: IntelliJIconKey = IntelliJIconKey("/fileTypes/text.svg", "/expui/fileTypes/text.svg", AllIconsKeys::class.java)
  }

  object RunConfigurations {
    val TestNotRan: IntelliJIconKey = IntelliJIconKey("/runConfigurations/testNotRan.svg", "/expui/runConfigurations/testNotRan.svg", AllIconsKeys::class.java)
    val TestPassed: IntelliJIconKey = IntelliJIconKey("/runConfigurations/testPassed.svg", "/expui/runConfigurations/testPassed.svg", AllIconsKeys::class.java)
    val TestUnknown: IntelliJIconKey = IntelliJIconKey("/runConfigurations/testUnknown.svg", "/expui/runConfigurations/testUnknown.svg", AllIconsKeys::class.java)
  }

  object Toolwindows {
    val Documentation: IntelliJIconKey = IntelliJIconKey("/toolwindows/documentation.svg", "/expui/toolwindows/documentation.svg", AllIconsKeys::class.java)
    val Terminal: IntelliJIconKey = IntelliJIconKey("/toolwindows/terminal.svg", "/expui/toolwindows/terminal.svg", AllIconsKeys::class.java)
  }

  object Vcs {
    val Branch: IntelliJIconKey = IntelliJIconKey("/vcs/branch.svg", "/expui/vcs/branch.svg", AllIconsKeys::class.java)
  }

  object Webreferences {
    val Server: IntelliJIconKey = IntelliJIconKey("/webreferences/server.svg", "/expui/webreferences/server.svg", AllIconsKeys::class.java)
  }
}
