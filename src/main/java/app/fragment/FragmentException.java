/*
 * Runtime exception carrying a message and the HostFragment it concerns, which is passed to g_2.e
 * with the label "fragment" before being stored.
 */
package app.fragment;

import host.HostFragment;

import Z2.g_2;

public final class FragmentException extends RuntimeException {

    public final HostFragment fragment;

    public FragmentException(HostFragment hostFragment, String str) {
        super(str);
        g_2.e(hostFragment, "fragment");
        this.fragment = hostFragment;
    }
}
