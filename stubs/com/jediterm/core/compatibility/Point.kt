// Stand-in for JediTerm's com.jediterm.core.compatibility.Point: a cell (column x, line y; history
// lines have negative y).
package com.jediterm.core.compatibility

data class Point(var x: Int, var y: Int) {
  constructor(other: Point) : this(other.x, other.y)
}
