/*
 * Page layout styles, each carrying a fixed integer value from 0 to 3.
 */
package com.braranor.web_container.core

enum class WebPageStyle(val value: Int) {
    NAVIGATION(0),        // 普通网页
    MINI_PROGRAM(1),      // 原生风格的小程序
    FULL_SCREEN(2),       // 全屏网页
    STATUE_BAR_PADDING(3), // 状态栏留空的网页
}
