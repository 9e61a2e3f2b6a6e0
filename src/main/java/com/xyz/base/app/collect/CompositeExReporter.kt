/*
 * Installs, once per process, a default uncaught-exception handler that hands the package, thread
 * name and throwable to L.e and then calls the handler installed before it.
 */
package com.xyz.base.app.collect

import android.content.Context
import com.xyz.base.utils.L

/**
 * Reports uncaught exceptions to the library's log, then hands them to the handler that was
 * installed before, so the platform still ends the process as usual.
 */
object CompositeExReporter {
    @Volatile
    private var installed = false

    @Synchronized
    fun init(context: Context) {
        // A second init does nothing, so the chain never holds this handler twice.
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val packageName = context.packageName
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            L.e("Uncaught exception in $packageName, thread ${thread.name}")
            L.e(throwable)
            // With no earlier handler, previous is null and the chain ends here.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
