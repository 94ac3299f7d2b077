// Stands in for the Android plug-in's Compose icon set (icons.StudioIconsCompose): keys of the icons this project uses.
// The stand-in ships no image files for them; Jewel's Icon stand-in draws a placeholder in a colour taken from the path.
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object StudioIconsCompose {
  private fun key(path: String) = IntelliJIconKey("studio/icons/$path", StudioIconsCompose::class.java)

  object Common {
    @JvmField val LeftPanelClose = key("common/left-panel-close.svg")
    @JvmField val LeftPanelOpen = key("common/left-panel-open.svg")
    @JvmField val Search = key("common/search.svg")
    @JvmField val add = key("common/add.svg")
    @JvmField val delete = key("common/delete.svg")
    @JvmField val error = key("common/error.svg")
    @JvmField val success = key("common/success.svg")
    @JvmField val warning = key("common/warning.svg")
  }

  object Compose {
    object Toolbar {
      @JvmField val runOnDevice = key("compose/toolbar/run-on-device.svg")
    }
  }

  object LayoutEditor {
    object Toolbar {
      @JvmField val arrowDown = key("layout-editor/toolbar/arrow-down.svg")
      @JvmField val arrowUp = key("layout-editor/toolbar/arrow-up.svg")
    }
  }

  object LayoutInspector {
    object Toolbar {
      @JvmField val recompositionSkipped = key("layout-inspector/toolbar/recomposition-skipped.svg")
    }
  }

  object StudioBot {
    @JvmField val genericAiAction = key("studiobot/generic-ai-action.svg")
  }
}
