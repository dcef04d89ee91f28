package com.ixmeto.mixture.comm

import com.braranor.web_container.commu.JumpLinkHelper
import h.y.m
import io.flutter.b.a.k_2.d_2

/**
 * desc  :获取白名单list
 */
internal object WhiteHostListHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    val map = HashMap<String, Any?>()
    // Throws if JumpLinkHelper has no instance. The hosts go under resultSet.
    map.put("resultSet", m.N(JumpLinkHelper.getInstance()!!.whiteHostList))
    result.success(map)
  }
}
