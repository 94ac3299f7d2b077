// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.WriteCommandAction: a named undoable write;
// writes run at once here. Java, as on the platform, so Kotlin callers' lambdas pick the same overloads.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs each action at once with no write lock, command or undo entry, unlike the platform, so
 * names, group ids and files go unused.
 */
public final class WriteCommandAction {
  private WriteCommandAction() {}

  public static void runWriteCommandAction(@Nullable Project project, @NotNull Runnable runnable) {
    runnable.run();
  }

  public static <T> T runWriteCommandAction(@Nullable Project project, @NotNull Computable<T> computable) {
    return computable.compute();
  }

  public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName, @Nullable String groupId,
                                           @NotNull Runnable runnable, Object... files) {
    runnable.run();
  }

  public static @NotNull Builder writeCommandAction(@Nullable Project project) {
    return new Builder();
  }

  public static final class Builder {
    public @NotNull Builder withName(@Nullable String name) {
      return this;
    }

    public @NotNull Builder withGroupId(@Nullable String groupId) {
      return this;
    }

    public @NotNull Builder shouldRecordActionForActiveDocument(boolean value) {
      return this;
    }

    public <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
      action.run();
    }

    public <R, E extends Throwable> R compute(@NotNull ThrowableComputable<R, E> action) throws E {
      return action.compute();
    }
  }
}
