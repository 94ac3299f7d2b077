// Stand-in for the IntelliJ Platform's com.intellij.ide.util.treeView.AbstractTreeStructure: the
// elements of a tree, from its root down.
package com.intellij.ide.util.treeView;

public abstract class AbstractTreeStructure {
  public abstract Object getRootElement();

  public abstract Object[] getChildElements(Object element);

  public abstract Object getParentElement(Object element);
}
