/*
 * Pairs a display string with the action to run when it is chosen.
 */
package com.braranor.web_container.view.map

class DataWithActionBean(val data: String, val action: () -> Unit)
