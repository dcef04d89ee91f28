/*
 * Pairs an activity class with the permissions it needs, defaulting to none.
 */
package com.braranor.web_container.router

data class PagePkg(val clz: Class<*>, val permissionList: List<String> = emptyList())
