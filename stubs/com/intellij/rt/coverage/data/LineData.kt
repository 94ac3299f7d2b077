// Stands in for the coverage runtime's com.intellij.rt.coverage.data.LineData: one executable line and how often it ran.
package com.intellij.rt.coverage.data

class LineData(val lineNumber: Int, var hits: Int = 0)
