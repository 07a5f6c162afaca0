/*
 * Starts two callback-based tasks and calls result once, after both have reported, in either
 * order. Each callback stores its value and ready flag, then calls the synchronized notify.
 */
package io.jalvarex.utility

class TwoParallelExecution<T, E> {
    @Volatile
    private var firstReady = false
    @Volatile
    private var secondReady = false


    private var res1: T? = null
    private var res2: E? = null
    /**
     * Guarded by notify's lock, so the result is delivered only once.
     */
    private var delivered = false


    fun makeTwoTaskParallel(callback: TwoParallelTask<T, E>) {
        callback.fristTask { res: T ->
            res1 = res
            firstReady = true
            notify(callback)
        }

        callback.secondTask { res: E ->
            res2 = res
            secondReady = true
            notify(callback)
        }
    }

    @Synchronized
    private fun notify(callback: TwoParallelTask<T, E>) {
        // Nothing is delivered until both tasks have called back, and then only once.
        if (!delivered && firstReady && secondReady) {
            delivered = true
            callback.result(res1, res2)
        }
    }
}
