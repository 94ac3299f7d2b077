package com.android.studio.ml.bot.action

/** Whether code insertion may ask the user in dialogs (a name for a new file...). */
sealed interface DialogProvider

/** Dialogs are shown. */
object DefaultDialogProvider : DialogProvider

/** No dialogs (unit tests): the defaults are taken. */
object NoDialogsDialogProvider : DialogProvider
