// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContext: where a diff viewer is shown
// (its project, whether its window has the focus, and user data the window and its extensions
// share). Written in Java as the platform's is, so Kotlin code overrides getProject() and reads
// it as the property `project`.
package com.intellij.diff;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class DiffContext extends UserDataHolderBase {
  private final Project project;

  public DiffContext() {
    this(null);
  }

  public DiffContext(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }

  public boolean isWindowFocused() {
    return true;
  }

  public boolean isFocusedInWindow() {
    return false;
  }

  public void requestFocusInWindow() {}
}
