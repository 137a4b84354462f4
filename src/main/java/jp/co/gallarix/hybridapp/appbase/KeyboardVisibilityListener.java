package jp.co.gallarix.hybridapp.appbase;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity activity;

    @Override
    public final void onGlobalLayout() {
        BaseActivity baseActivity = this.activity;
        View content = baseActivity.findViewById(android.R.id.content);
        if (content != null) {
            Rect rect = new Rect();
            content.getWindowVisibleDisplayFrame(rect);
            int height = content.getRootView().getHeight();
            // hiddenHeight is the height hidden below the visible frame. With a 2000 px root and a frame
            // bottom of 1300, hiddenHeight is 700, above the 300 px threshold.
            int hiddenHeight = height - rect.bottom;
            InputMethodManager inputMethodManager = (InputMethodManager) baseActivity.getSystemService("input_method");
            // Nothing is reported unless a text editor is active, so the last state stays as it
            // was.
            if (inputMethodManager != null && inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
                // the keyboard counts as shown when it covers more than 15% of the root view
                baseActivity.keyboardVisible.setValue(hiddenHeight > height * 0.15f);
            }
        }
    }

    public KeyboardVisibilityListener(BaseActivity activity) {
        this.activity = activity;
    }
}
