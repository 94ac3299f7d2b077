// Stand-in for JediTerm's com.jediterm.core.util.TermSize: a terminal's size in characters.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int)
