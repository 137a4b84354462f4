/*
 * Settles the JavaScript dialog result it was built with when a dialog button is clicked, choosing
 * the action from the index alone, not from the button: 0 and 1 confirm, 2 cancels, and any other
 * index cancels it as a prompt result.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final JsResult result;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.index;
        JsResult jsResult = this.result;
        switch (kind) {
            case 0: {
                jsResult.confirm();
                return;
            }
            case 1: {
                jsResult.confirm();
                return;
            }
            case 2: {
                jsResult.cancel();
                return;
            }
            default: {
                ((JsPromptResult) jsResult).cancel();
                return;
            }
        }
    }

    public JsDialogClickListener(JsResult jsResult, int index) {
        this.index = index;
        this.result = jsResult;
    }
}
