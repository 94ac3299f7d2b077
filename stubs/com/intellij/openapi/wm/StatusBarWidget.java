// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBarWidget: a widget of the status bar.
// Java, as on the platform, so Kotlin implementers override its getters.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StatusBarWidget extends Disposable {
  @NotNull String ID();

  default @Nullable WidgetPresentation getPresentation() {
    return null;
  }

  default void install(@NotNull StatusBar statusBar) {}

  @Override
  default void dispose() {}

  interface WidgetPresentation {
    default @Nullable String getTooltipText() {
      return null;
    }

    default @Nullable Consumer<MouseEvent> getClickConsumer() {
      return null;
    }
  }

  interface IconPresentation extends WidgetPresentation {
    @Nullable Icon getIcon();
  }

  interface TextPresentation extends WidgetPresentation {
    @NotNull String getText();

    default float getAlignment() {
      return 0f;
    }
  }

  interface Multiframe extends StatusBarWidget {
    @NotNull StatusBarWidget copy();
  }
}
