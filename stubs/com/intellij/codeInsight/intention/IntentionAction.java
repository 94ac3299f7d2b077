// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.intention.IntentionAction: an Alt+Enter action.
// Java, as on the platform, so Kotlin implementers may both override getText() and read it as `text`.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentionAction {
  @NotNull String getText();

  @NotNull String getFamilyName();

  boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

  void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

  boolean startInWriteAction();
}
