/*
 * Confirms a JavaScript prompt with the input field's text, read at the moment the button is
 * clicked, so edits made while the dialog was open are included.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult result;
    public final EditText input;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String text = this.input.getText().toString();
        this.result.confirm(text);
    }

    public PromptConfirmListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }
}
