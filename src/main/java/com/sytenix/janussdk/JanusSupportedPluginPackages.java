/*
 * Each constant carries the package string Janus expects, and toString returns that string, so the
 * constant can be sent directly.
 */
package com.sytenix.janussdk;

/**
 * Janus plugins this client attaches to.
 */
public enum JanusSupportedPluginPackages {
    JANUS_SIP("janus.plugin.sip");

    private final String packageName;

    JanusSupportedPluginPackages(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
