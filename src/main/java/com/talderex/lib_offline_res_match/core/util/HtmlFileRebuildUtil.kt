/*
 * Rewrites an HTML page so that scripts from registered providers run first. init stores the two
 * providers; getNewHtmlContent joins their non-blank output into one script tag placed right after
 * the opening head tag; createNewLocalHtml writes the result.
 */
package com.talderex.lib_offline_res_match.core.util

import com.blankj.utilcode.util.FileIOUtils
import java.io.InputStream

/**
 * 生成 index_env.html：在 index.html 的 <head> 之后注入脚本（如 window.baseURL、请求头包装），使其先于页面脚本执行
 */
object HtmlFileRebuildUtil {

    /**
     * Empty until init is called, so the page then passes through unchanged.
     */
    private var scriptFuncs: List<() -> String> = emptyList()

    fun init(baseUrlScriptFunc: () -> String, requestKeyScriptFunc: () -> String) {
        scriptFuncs = listOf(baseUrlScriptFunc, requestKeyScriptFunc)
    }

    fun readFileByLines(input: InputStream): List<String> =
        input.bufferedReader(Charsets.UTF_8).use { it.readLines() }

    fun getNewHtmlContent(lines: List<String>, projectName: String): String {
        // Joining with \n normalizes the line endings of the rebuilt file.
        val html = lines.joinToString("\n")
        // 脚本提供者抛异常（如环境尚未同步）时只跳过该脚本
        val script = scriptFuncs.mapNotNull {
            try {
                it.invoke()
            } catch (e: Exception) {
                TalderexLogUtil.logStartUpEvent("$projectName 注入脚本失败 $e")
                null
            }
        }.filter { it.isNotBlank() }.joinToString("\n")
        // With no script to add, the original text is returned without a tag.
        if (script.isEmpty()) return html
        val tag = "<script>$script</script>"
        // When no head tag exists, the script is put at the very start of the document.
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html) ?: return tag + html
        // range.last is the index of the head tag's closing >, so for <head lang="en"> the script
        // lands just after that character.
        return html.substring(0, head.range.last + 1) + tag + html.substring(head.range.last + 1)
    }

    /**
     * @param dir 以 / 结尾的目录
     */
    fun createNewLocalHtml(dir: String, content: String, fileName: String) {
        FileIOUtils.writeFileFromString(dir + fileName, content)
    }
}
