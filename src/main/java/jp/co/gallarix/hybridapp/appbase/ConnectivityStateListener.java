/*
 * Forwards each Boolean change of an observed value to the web content as a named event, with null
 * data, through the fragment's ApiBridge. The bridge is read from the fragment on every change, so
 * a bridge set after this observer was created is used. While the bridge is null, changes are
 * dropped and never resent.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.Observer;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

public final class ConnectivityStateListener implements Observer {
    public final int index;
    public final ContentsFragment fragment;

    @Override
    public final void onChanged(Object value) {
        Boolean state = (Boolean) value;
        // Index 0 keeps this name when the value is true, and false switches it to keyboardhidden.
        String event = "keyboardshown";
        // Index 0 reports keyboard visibility and any other index reports connectivity. value must
        // be a non-null Boolean, or unboxing throws.
        switch (index) {
            case 0:
                ApiBridge apiBridge = this.fragment.apiBridge;
                if (apiBridge != null) {
                    if (!state.booleanValue()) {
                        event = "keyboardhidden";
                    }
                    apiBridge.sendEvent(event, null);
                    return;
                }
                return;
            default:
                ApiBridge bridge = this.fragment.apiBridge;
                if (bridge != null) {
                    if (state.booleanValue()) {
                        // Example: a change to true on index 1 sends online, and a change to false
                        // sends offline.
                        event = "online";
                    } else {
                        event = "offline";
                    }
                    bridge.sendEvent(event, null);
                    return;
                }
                return;
        }
    }

    public ConnectivityStateListener(ContentsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
