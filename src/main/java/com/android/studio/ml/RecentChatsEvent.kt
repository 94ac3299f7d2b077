package com.android.studio.ml

/** A usage event of the recent chats list. (No caller reports one yet; the metrics reporter logs it.) */
class RecentChatsEvent
