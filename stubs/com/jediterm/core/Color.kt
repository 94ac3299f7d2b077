// Stand-in for JediTerm's com.jediterm.core.Color: an RGBA colour with 0-255 channels.
package com.jediterm.core

data class Color(val red: Int, val green: Int, val blue: Int, val alpha: Int = 255) {
  constructor(rgb: Int) : this((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
}
