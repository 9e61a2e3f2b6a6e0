/*
 * Base ARouter provider that stores the Context given to init for subclasses, null until init
 * runs, and then calls the onInit hook.
 */
package com.xyz.base.app.module

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider

abstract class BaseARouterProvider: IProvider {
    private var mContext: Context? = null

    protected val context: Context?
        get() = mContext

    override fun init(context: Context) {
        mContext = context
        onInit(context)
    }

    open fun onInit(context: Context) {
    }
}
