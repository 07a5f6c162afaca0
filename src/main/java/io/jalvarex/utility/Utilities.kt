/*
 * Companion helpers that return the current epoch time in milliseconds, make a dash-free uppercase
 * random UUID, and hand two- or three-task callbacks to a parallel executor created anew for each
 * call.
 */
package io.jalvarex.utility

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Utilities {
    companion object {
        fun currentTimeUTCMillis(): Long {
            var millisecond: Long = 0
            try {
                val now = Date()
                val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // The result comes from Date().time alone, so it is plain epoch milliseconds,
                // which carry no time zone.
                millisecond = now.time
            } catch (e: ParseException) {
            }

            return millisecond
        }

        fun randomUUID(): String {
            // A 36-character UUID string becomes 32 uppercase hex characters.
            return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase()
        }

        fun <T,E> makeTwoTaskParallel(callback: TwoParallelTask<T,E>){
            TwoParallelExecution<T,E>().makeTwoTaskParallel(callback = callback)
        }

        fun <T,E,D> makeThreeTaskParallel(callback: ThreeParallelTask<T,E,D>){
            ThreeParallelExecution<T,E,D>().makeThreeTaskParallel(callback = callback)
        }
    }
}
