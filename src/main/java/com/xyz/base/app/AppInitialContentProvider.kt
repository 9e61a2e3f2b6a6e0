/*
 * A content provider whose onCreate stores the Application in APP.INSTANCE, then initialises
 * GoodEggChecker and CompositeExReporter with the context.
 */
package com.xyz.base.app

import android.app.Application
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.svc.GoodEggChecker

class AppInitialContentProvider : DefaultContentProvider() {

    override fun onCreate(): Boolean {
        context?.let {
            APP.INSTANCE = it.applicationContext as? Application
            GoodEggChecker.init(it)
            CompositeExReporter.init(it)
        }
        return true
    }
}
