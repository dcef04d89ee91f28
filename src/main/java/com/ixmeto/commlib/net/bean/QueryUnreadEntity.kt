/*
 * Models a response whose data field carries an integer, with a code, message and success flag.
 */
package com.ixmeto.commlib.net.bean

data class QueryUnreadEntity(
    val code: Int,
    val message: String,
    val data: Int,
    val success: Boolean
)
