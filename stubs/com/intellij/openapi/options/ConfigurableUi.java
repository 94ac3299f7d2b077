// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ConfigurableUi: the form of a settings object.
package com.intellij.openapi.options;

import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

public interface ConfigurableUi<S> {
  void reset(@NotNull S settings);

  boolean isModified(@NotNull S settings);

  void apply(@NotNull S settings) throws ConfigurationException;

  @NotNull JComponent getComponent();
}
