// Stand-in for JediTerm's com.jediterm.terminal.model.TerminalSelection: the cells from [start] to
// [end] (in either order), line by line.
package com.jediterm.terminal.model

import com.jediterm.core.compatibility.Point

class TerminalSelection(val start: Point, var end: Point = Point(start)) {
  /** The selected part of [length] cells from column [x] of line [row], as (first column, count). */
  fun intersect(x: Int, row: Int, length: Int): Pair<Int, Int>? {
    val (from, to) = ordered()
    if (row < from.y || row > to.y) return null
    val selStart = if (row == from.y) from.x else 0
    val selEnd = if (row == to.y) to.x else Int.MAX_VALUE
    val first = maxOf(x, selStart)
    val last = minOf(x + length, selEnd)
    return if (last > first) first to (last - first) else null
  }

  /** Start and end with the earlier cell first. */
  fun ordered(): Pair<Point, Point> =
    if (start.y < end.y || (start.y == end.y && start.x <= end.x)) start to end else end to start
}
