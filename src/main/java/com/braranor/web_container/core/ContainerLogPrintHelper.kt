/*
 * Sends debug log lines to Android's Log.d by default, or to an injected function, which then
 * receives every later call of d.
 */
package com.braranor.web_container.core

import android.util.Log

object ContainerLogPrintHelper {

    var logPrintFunc:((tag:String, content:String)->Unit)?=null

    fun d(tag:String, content:String){
        // Passing null to injectLogPrintFunc restores the Log.d path.
        if(logPrintFunc==null){
            Log.d(tag,content)
        }else{
            logPrintFunc?:return
            logPrintFunc!!(tag,content)
        }
    }

    fun injectLogPrintFunc(logPrintFunc: ((tag:String, content:String)->Unit)?){
        this.logPrintFunc=logPrintFunc
    }
}
