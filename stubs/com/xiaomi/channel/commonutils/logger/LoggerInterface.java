// Stand-in for the Xiaomi MiPush SDK (not served on Maven Central; a push vendor): plain, only the
// members this app calls.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
