// Stand-in for the vivo push SDK 3.x (com.vivo.push, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.vivo.push;

public interface IPushActionListener {
    /** state 0 means success. */
    void onStateChanged(int state);
}
