/*
 * Holds the Application, null until set; @JvmField makes INSTANCE a plain static field for Java.
 */
package com.xyz.base.app

import android.app.Application

/**
 * The application, set by AppInitialContentProvider, for code that is given no Context.
 */
class APP {
    companion object {
        @JvmField
        var INSTANCE: Application? = null
    }
}
