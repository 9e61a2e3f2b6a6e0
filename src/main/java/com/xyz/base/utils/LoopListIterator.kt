/*
 * Walks a list by index, wrapping between the ends when loop is set. index starts at -1, before
 * the first item. next, previous, random, first and last all resolve a position through get, which
 * returns the element and stores the position only when move is true. A null element counts as
 * missing.
 */
package com.xyz.base.utils

/**
 * 封装并循环List的迭代器
 */
@Deprecated("已弃用", ReplaceWith("com.xyz.base.utils.XIterator"))
class LoopListIterator<T>(val list: List<T>) : Iterator<T> {
    var index = -1
    var loop = true

    override fun next() = next(true)

    /**
     * The Iterator hasNext never loops, so a for loop stops at the end even though next would
     * wrap.
     */
    override fun hasNext() = hasNext(false)

    companion object {
        const val FORWARD = 1
        const val BACKWARD = -1

    }

    /**
     * Reads index + 1, so a fresh iterator (index -1) on [a, b, c] returns a first; from index 2 it
     * wraps to a when loop is set.
     */
    fun next(move: Boolean = true) = get(index + 1, FORWARD, loop, move)

    fun previous(move: Boolean = true) = get(index - 1, BACKWARD, loop, move)

    private fun get(index: Int, direction: Int, loop: Boolean, move: Boolean): T {
        val (value, pointer) = get(index, direction, loop)
        if (move) this.index = pointer
        return value
    }

    /**
     * On [a, b, c] with loop, previous from index 0 asks for -1, finds nothing, and retries at
     * lastIndex, giving (c, 2). Without loop it returns the current item and index unchanged.
     */
    private fun get(index: Int, direction: Int, loop: Boolean): Pair<T, Int> {
        val item = list.getOrNull(index)
        return if (item != null) {
            Pair(item, index)
        } else if (loop && index != (if (direction == BACKWARD) list.lastIndex else 0)) {
            get(if (direction == BACKWARD) list.lastIndex else 0, direction, loop)
        } else {
            Pair(current(), currentIndex())
        }
    }

    private fun has(direction: Int, loop: Boolean): Boolean {
        if (list.isEmpty()) return false
        // Without loop, index 2 on a size-3 list moving forward gives target 3, so the result is
        // false.
        if (loop) return true
        val size = list.size
        val target = index + when (direction) {
            FORWARD -> 1
            BACKWARD -> -1
            else -> 0
        }
        return target >= 0 && target < size
    }

    fun hasNext(loop: Boolean = true) = has(FORWARD, loop)

    fun hasPrevious(loop: Boolean = true) = has(BACKWARD, loop)

    /**
     * Needs a non-empty list, since indices.random() throws on an empty range.
     */
    fun random(move: Boolean = true): T = get(list.indices.random(), FORWARD, loop, move)

    fun current(): T = list[index]

    fun currentIndex() = index

    /**
     * first and last only peek unless move is true.
     */
    fun first(move: Boolean = false): T = get(0, BACKWARD, loop, move)

    fun last(move: Boolean = false): T = get(list.lastIndex, BACKWARD, loop, move)

    fun reset() {
        index = -1
    }

    fun size() = list.size
}
