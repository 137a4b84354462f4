package jp.co.gallarix.hybridapp.appbase;

import androidx.lifecycle.Observer;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

public final class ConnectivityStateListener implements Observer {
    public final int index;
    public final ContentsFragment fragment;

    @Override
    public final void onChanged(Object obj) {
        int i = this.index;
        Boolean bool = (Boolean) obj;
        String str = "keyboardshown";
        // Index 0 reports keyboard visibility and any other index reports connectivity. obj must
        // be a non-null Boolean, or unboxing throws.
        switch (i) {
            case 0:
                ApiBridge apiBridge = this.fragment.apiBridge;
                // With no bridge yet, the change is dropped, not queued.
                if (apiBridge != null) {
                    if (!bool.booleanValue()) {
                        str = "keyboardhidden";
                    }
                    apiBridge.fireEvent(str, null);
                    return;
                }
                return;
            default:
                ApiBridge apiBridge2 = this.fragment.apiBridge;
                if (apiBridge2 != null) {
                    if (bool.booleanValue()) {
                        str = "online";
                    } else {
                        str = "offline";
                    }
                    apiBridge2.fireEvent(str, null);
                    return;
                }
                return;
        }
    }

    public ConnectivityStateListener(ContentsFragment contentsFragment, int i) {
        this.index = i;
        this.fragment = contentsFragment;
    }
}
