/*
 * Holds permission name strings as public constants in a nested class, so other code can refer to
 * each one by field name.
 */
package com.ixmeto.container;

public final class Manifest
{
  public static final class permission {
    /**
     * These are compile-time constants, so code that uses them gets the string copied in at
     * compile time and must be recompiled if a value here changes.
     */
    public static final java.lang.String PROCESS_PUSH_MSG="com.ixmeto.xsyx_enterprise_intelligence.permission.PROCESS_PUSH_MSG";
    public static final java.lang.String PUSH_PROVIDER="com.ixmeto.xsyx_enterprise_intelligence.permission.PUSH_PROVIDER";
    public static final java.lang.String PUSH_WRITE_PROVIDER="com.ixmeto.xsyx_enterprise_intelligence.permission.PUSH_WRITE_PROVIDER";
    public static final java.lang.String xsyx_enterprise_intelligence="getui.permission.GetuiService.com.xsyx.xsyx_enterprise_intelligence";
  }
}
