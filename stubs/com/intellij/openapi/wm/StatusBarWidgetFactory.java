// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarWidgetFactory: makes a status-bar widget
// registered in plugin.xml (<statusBarWidgetFactory implementation=...>).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface StatusBarWidgetFactory {
  @NotNull String getId();

  @NotNull String getDisplayName();

  default boolean isAvailable(@NotNull Project project) {
    return true;
  }

  @NotNull StatusBarWidget createWidget(@NotNull Project project);

  default void disposeWidget(@NotNull StatusBarWidget widget) {
    widget.dispose();
  }

  default boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
    return true;
  }

  default boolean isEnabledByDefault() {
    return true;
  }
}
