/*
 * Pairs a permission id with whether that permission is currently held.
 */
package com.braranor.web_container.bean

data class JudgePermissionResult(val permissionId: Int, val hasPermission: Boolean)
