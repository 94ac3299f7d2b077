// Stands in for the Android tools' thread annotations (com.android.annotations.concurrency): they
// document which thread a member runs on; nothing checks them.
package com.android.annotations.concurrency

annotation class AnyThread

annotation class UiThread

annotation class WorkerThread
