/*
 * Defines two callback-reporting tasks and the handler for their combined results.
 */
package io.jalvarex.utility

interface TwoParallelTask<T , E> {
    fun fristTask(callback: (T)->Unit)
    fun secondTask(callback: (E)->Unit)
    fun result(res1: T?, res2: E?)
}
