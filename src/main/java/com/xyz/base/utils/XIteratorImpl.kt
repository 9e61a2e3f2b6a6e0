/*
 * Implements the cursor with one index into the given list, which starts at -1 so nothing is
 * current until a move. Each move method calls next with a Default finder, and next stores the
 * found index only when it lies inside the list.
 */
package com.xyz.base.utils

import com.xyz.base.utils.XIterator.NextIndexFinder

class XIteratorImpl<T>(private val mList: List<T>) : XIterator<T> {

    /**
     * A lazily made copy; the moves read mList directly.
     */
    override val list: List<T> by lazy { mList.toList() }

    private var mIndex: Int = -1

    override fun head(): T? = next(NextIndexFinder.Default.HEAD as NextIndexFinder<in T>)

    override fun tail(): T? = next(NextIndexFinder.Default.TAIL as NextIndexFinder<in T>)

    override fun random(): T? = next(NextIndexFinder.Default.RANDOM as NextIndexFinder<in T>)

    override fun backward(loop: Boolean): T? = next((if (loop) NextIndexFinder.Default.BACKWARD_LOOP else NextIndexFinder.Default.BACKWARD) as NextIndexFinder<in T>)

    override fun forward(loop: Boolean): T? = next((if (loop) NextIndexFinder.Default.FORWARD_LOOP else NextIndexFinder.Default.FORWARD) as NextIndexFinder<in T>)

    override fun now(): T? = mList.getOrNull(mIndex)

    override fun hasNext(indexFinder: NextIndexFinder<in T>): Boolean {
        val size = mList.size
        return indexFinder.find(mList, mIndex).let { it >= 0 && it < size }
    }

    override fun next(indexFinder: NextIndexFinder<in T>, updateIndex: Boolean): T? {
        val indexFind = indexFinder.find(mList, mIndex)
        // Out-of-range results leave mIndex unchanged, so FORWARD at the last index returns null
        // and keeps the cursor there.
        if (indexFind>=0&&indexFind<mList.size&&updateIndex) {
            mIndex = indexFind
        }
        return mList.getOrNull(indexFind)
    }
}
