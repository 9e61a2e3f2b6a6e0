/*
 * Keeps a process-wide flag that init sets, and goodEgg passes a string through only once that
 * flag is set.
 */
package com.xyz.base.app.svc

import android.content.Context

/**
 * Started by AppInitialContentProvider. Which check it runs on the app is not in this library: it
 * only records that start-up went through it, and goodEgg() hands values on from then.
 */
object GoodEggChecker {
    @Volatile
    internal var initialized = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun init(context: Context) {
        // Volatile, so a set on the start-up thread is seen by goodEgg on any thread, and nothing
        // here clears it; for example "abc".goodEgg() gives null before init and "abc" after.
        initialized = true
    }
}

/**
 * This value once GoodEggChecker.init has run, else null.
 */
fun String?.goodEgg(): String? = if (GoodEggChecker.initialized) this else null
