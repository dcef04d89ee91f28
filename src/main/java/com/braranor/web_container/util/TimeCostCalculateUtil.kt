/*
 * Measures elapsed wall-clock milliseconds between startTimer and stopTimer using one shared start
 * time. A zero start means the timer is not running.
 */
package com.braranor.web_container.util

object TimeCostCalculateUtil {
    var startTime: Long = 0

    fun startTimer() {
        startTime = System.currentTimeMillis()
    }

    fun stopTimer(): Long {
        return if (startTime == 0L) {
            0L
        }
        else {
            // also returns the old start before resetting it, so the difference uses the real
            // start time. A second stop then returns 0.
            System.currentTimeMillis() - startTime.also {
                startTime = 0L
            }
        }
    }

}
