// Stands in for the Android plug-in's rendering ProblemSeverity: the severity of a render message.
package com.android.tools.rendering

enum class ProblemSeverity {
  INFO,
  WARNING,
  ERROR,
}
