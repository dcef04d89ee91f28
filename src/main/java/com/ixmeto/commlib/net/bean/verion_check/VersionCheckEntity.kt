/*
 * Because these are aliases, values pass between the two modules without conversion.
 */
package com.ixmeto.commlib.net.bean.verion_check

// 版本检查接口的返回结构，与调试日志模块使用同一套 bean
typealias VersionCheckEntity = com.example.lib_app_debug_log.other.VersionCheckEntity
typealias Data = com.example.lib_app_debug_log.other.Data
