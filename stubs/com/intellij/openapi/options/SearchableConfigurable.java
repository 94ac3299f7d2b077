// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.SearchableConfigurable: a page with an id.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

public interface SearchableConfigurable extends Configurable {
  @NotNull String getId();
}
