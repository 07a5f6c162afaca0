/*
 * Defines three tasks, each reporting through a callback, plus the combined result handler.
 */
package io.jalvarex.utility

interface ThreeParallelTask<T , E, D> {
    fun fristTask(callback: (T)->Unit)
    fun secondTask(callback: (E)->Unit)
    fun thirdTask(callback: (D)->Unit)
    fun result(res1: T?, res2: E?, res3: D?)
}
