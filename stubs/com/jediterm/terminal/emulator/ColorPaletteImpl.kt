// Stand-in for JediTerm's com.jediterm.terminal.emulator.ColorPaletteImpl: the xterm and Windows palettes.
package com.jediterm.terminal.emulator

import com.jediterm.core.Color

class ColorPaletteImpl private constructor(override val namedColors: Array<Color>) : ColorPalette() {
  companion object {
    @JvmField val XTERM_PALETTE: ColorPalette =
      ColorPaletteImpl(
        arrayOf(0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x1e90ff, 0xcd00cd, 0x00cdcd, 0xe5e5e5, 0x4c4c4c, 0xff0000, 0x00ff00, 0xffff00, 0x4682b4, 0xff00ff, 0x00ffff, 0xffffff)
          .map { Color(it) }.toTypedArray()
      )

    @JvmField val WINDOWS_PALETTE: ColorPalette =
      ColorPaletteImpl(
        arrayOf(0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xc0c0c0, 0x808080, 0xff0000, 0x00ff00, 0xffff00, 0x4682b4, 0xff00ff, 0x00ffff, 0xffffff)
          .map { Color(it) }.toTypedArray()
      )
  }
}
