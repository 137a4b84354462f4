package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult result;
    public final EditText input;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int requestCode = ContentsWebChromeClient.requestCode;
        String obj = this.input.getText().toString();
        // The field's text is always confirmed, so an empty field sends an empty string to the
        // page rather than cancelling.
        this.result.confirm(obj);
    }

    public PromptConfirmListener(JsPromptResult jsPromptResult, EditText editText) {
        this.result = jsPromptResult;
        this.input = editText;
    }
}
