package com.google.studiobot.controller

import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.ui.UserRequestUiState

/** The question type of an [AskUserRequest] as the ask-user panel shows it. */
fun toUiStateQuestionType(type: AskUserRequest.QuestionType): UserRequestUiState.AskUserUiState.UiStateQuestionType =
  when (type) {
    AskUserRequest.QuestionType.SINGLE_CHOICE -> UserRequestUiState.AskUserUiState.UiStateQuestionType.SINGLE_CHOICE
    AskUserRequest.QuestionType.MULTIPLE_CHOICE -> UserRequestUiState.AskUserUiState.UiStateQuestionType.MULTIPLE_CHOICE
  }
