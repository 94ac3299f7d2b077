package com.google.studiobot.datamodel.config

/** Where a configuration file was found. */
enum class ConfigScope {
  PROJECT_ROOT,
  USER_HOME,
  IDE,
}
