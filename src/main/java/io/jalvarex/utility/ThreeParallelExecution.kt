/*
 * Starts three callback-based tasks and calls result once with all three values, after every task
 * has reported, in whatever order they finish. Each task's callback stores its value, sets its
 * ready flag and calls the synchronized notify, which checks all the flags. If any task never
 * calls back, result never fires.
 */
package io.jalvarex.utility

class ThreeParallelExecution<T, E, D> {
    @Volatile
    private var firstReady = false
    @Volatile
    private var secondReady = false
    @Volatile
    private var thirdReady = false

    private var res1: T? = null
    private var res2: E? = null
    private var res3: D? = null
    /**
     * Read and written only inside the synchronized notify, so a late or repeated callback cannot
     * deliver the result twice.
     */
    private var delivered = false

    fun makeThreeTaskParallel(callback: ThreeParallelTask<T, E, D>) {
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

        callback.thirdTask { res: D ->
            res3 = res
            thirdReady = true
            notify(callback)
        }
    }

    @Synchronized
    private fun notify(callback: ThreeParallelTask<T, E, D>) {
        // result fires once, only after all three tasks have reported. Until then each callback
        // just records its value.
        if (!delivered && firstReady && secondReady && thirdReady) {
            delivered = true
            callback.result(res1, res2,res3)
        }
    }
}
