/*
 * Defines a cursor over a list whose moves are chosen by pluggable index-finding strategies. A
 * NextIndexFinder maps the current index to a candidate index, where -1 or any out-of-range value
 * means no move is possible. The Default enum supplies stepping, wrapping, random and end
 * strategies that callers pass to hasNext and next.
 */
package com.xyz.base.utils

interface XIterator<T> {

    fun interface NextIndexFinder<T> {
        /**
         * Results outside 0 until list.size mean there is no next element.
         */
        fun find(list: List<T>, nowIndex: Int): Int

        enum class Default : NextIndexFinder<Any> {

            BACKWARD {

                override fun find(list: List<Any>, nowIndex: Int): Int = with(nowIndex - 1) {
                    if (this < 0 || this >= list.size) -1 else this
                }
            },

            FORWARD {

                override fun find(list: List<Any>, nowIndex: Int): Int = with(nowIndex + 1) {
                    if (this < 0 || this >= list.size) -1 else this
                }
            },

            BACKWARD_LOOP {

                override fun find(list: List<Any>, nowIndex: Int): Int = with(nowIndex - 1) {
                    // Wraps from index 0, or from -1, to lastIndex; on an empty list lastIndex is
                    // -1, so the result stays invalid.
                    if (this < 0 || this >= list.size) list.lastIndex else this
                }
            },

            FORWARD_LOOP {

                override fun find(list: List<Any>, nowIndex: Int): Int = with(nowIndex + 1) {
                    // Wraps past the end to 0, so a start index of -1 also gives 0; on an empty
                    // list 0 is still out of range.
                    if (this < 0 || this >= list.size) 0 else this
                }
            },

            RANDOM {

                // Ignores nowIndex. An empty list gives -1.
                override fun find(list: List<Any>, nowIndex: Int): Int = if (list.isNotEmpty()) list.indices.random() else -1
            },

            HEAD {

                override fun find(list: List<Any>, nowIndex: Int): Int = if (list.isNotEmpty()) 0 else -1
            },

            TAIL {
                override fun find(list: List<Any>, nowIndex: Int): Int = if (list.isNotEmpty()) list.lastIndex else -1
            };
        }
    }

    val list: List<T>

    fun head(): T?

    fun tail(): T?

    fun random(): T?

    fun backward(loop: Boolean = true): T?

    fun forward(loop: Boolean = true): T?

    fun now(): T?

    fun hasNext(indexFinder: NextIndexFinder<in T> = NextIndexFinder.Default.FORWARD_LOOP as NextIndexFinder<in T>): Boolean

    /**
     * Passing updateIndex as false reads the found element without moving the cursor.
     */
    fun next(indexFinder: NextIndexFinder<in T> = NextIndexFinder.Default.FORWARD_LOOP as NextIndexFinder<in T>, updateIndex: Boolean = true): T?
}
