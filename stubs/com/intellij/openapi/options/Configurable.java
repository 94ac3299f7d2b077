// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.Configurable: a page of the Settings dialog.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default @Nullable String getHelpTopic() {
    return null;
  }

  /** A page that is project-level or application-level as it says. */
  interface VariableProjectAppLevel {
    boolean isProjectLevel();
  }
}
