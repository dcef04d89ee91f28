package com.braranor.web_container.page

import com.blankj.utilcode.util.GsonUtils

// The defaults give a no-argument constructor, so the parser keeps "" for a field the JSON leaves out.
class NativePlayVideoBean(
    val name : String = "",
    val url : String = "",
    val coverImage : String = ""
){

    override fun toString(): String {
       return """
            username:$name,
            url:$url,
            coverImage:$coverImage
        """.trimIndent()
    }
    companion object {

        /**
         * Any parse failure, including malformed JSON, returns null instead of throwing.
         */
        fun parse(jsonStr: String):NativePlayVideoBean? {
           return try {
               GsonUtils.fromJson(jsonStr,NativePlayVideoBean::class.java)
           } catch (e: Throwable) {
               null
           }
        }
    }
}
