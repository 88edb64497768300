/*
 * Take at most count leading or trailing elements, rejecting negative counts; when the list is no
 * longer than count, the list itself is returned.
 */
package com.talnemex.kotlin.extensions.view.list

fun <T> List<T>.listOfFirst(count: Int): List<T> {
    if (count < 0) throw IllegalArgumentException("Count should be positive, but it's $count")

    return if (this.size > count) {
        this.subList(0, count)
    } else {
        this
    }
}

fun <T> List<T>.listOfLast(count: Int): List<T> {
    if (count < 0) throw IllegalArgumentException("Count should be positive, but it's $count")

    return if (this.size > count) {
        // With size 5 and count 2, this takes indices 3 until 5.
        this.subList(this.size - count, this.size)
    } else {
        this
    }
}
