// Stands in for the Android plug-in's DependencyManagementException: a dependency could not be
// read or added.
package com.android.tools.idea.projectsystem

class DependencyManagementException(message: String, val errorCode: ErrorCodes = ErrorCodes.UNSUPPORTED) : Exception(message) {
  enum class ErrorCodes {
    UNSUPPORTED,
    BUILD_SYSTEM_NOT_READY,
    MALFORMED_PROJECT,
    INVALID_ARTIFACT,
  }
}
