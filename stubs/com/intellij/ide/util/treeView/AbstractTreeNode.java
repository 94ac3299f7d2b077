// Stand-in for the IntelliJ Platform's com.intellij.ide.util.treeView.AbstractTreeNode: a tree node
// holding a value; the tree shows its toString().
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import java.util.Collection;

public abstract class AbstractTreeNode<T> {
  private final Project myProject;
  private final T myValue;

  protected AbstractTreeNode(Project project, T value) {
    myProject = project;
    myValue = value;
  }

  public final T getValue() {
    return myValue;
  }

  public final Project getProject() {
    return myProject;
  }

  public abstract Collection<? extends AbstractTreeNode<?>> getChildren();
}
