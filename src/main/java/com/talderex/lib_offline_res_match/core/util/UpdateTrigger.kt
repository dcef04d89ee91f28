/*
 * Rate-limits requests for new offline resources and forces one after maxDuration without a call.
 * Each offlineUpdateLogicStart restarts the timer, and the timer's task calls it again, so the
 * check repeats.
 */
package com.talderex.lib_offline_res_match.core.util

import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import java.util.Timer
import java.util.TimerTask

object UpdateTrigger {
    var minDuration = 1*60*1000L
    var maxDuration = 2*60*1000L
    private var timerRunning = false
    private var countDownTimer = Timer()
    private var lastTriggerTime = 0L

    @Synchronized
    internal fun offlineUpdateLogicStart() {
        stopTimer()
        startTimer()

        val now = System.currentTimeMillis()
        // With minDuration at 60000, the first call passes because lastTriggerTime starts at 0; a
        // call 30 s later is skipped, and one 70 s later triggers.
        if (now - lastTriggerTime > minDuration) {
            lastTriggerTime = now
            ResUpdateController.log("offlineUpdateLogic 触发新的离线包更新逻辑")
            ResUpdateController.requestNetRes()
        } else {
            ResUpdateController.log("offlineUpdateLogic CD 没到，不能触发")
        }
    }


    @Synchronized
    fun startTimer() {
        if (timerRunning) {
            return
        }
        timerRunning = true
        countDownTimer = Timer()

        // 超过最长间隔未触发时，自动触发一次
        countDownTimer.schedule(object : TimerTask() {
            override fun run() {
                offlineUpdateLogicStart()
            }
        }, maxDuration )
    }

    @Synchronized
    fun stopTimer() {
        countDownTimer.cancel()
        timerRunning = false
    }
}
