/*
 * Image view that also implements its own touch listener: onTouch calls performClick on the
 * touched view, and setOnSingleTapUpListener stores a listener whose interface declares no
 * methods.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class GestureImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Holds the last listener passed to the setter; null until one is set.
     */
    public OnSingleTapUpListener onSingleTapUpListener;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // performClick runs once per completed touch, on release rather than on press.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        throw null;
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
        onSingleTapUpListener = listener;
    }

    protected GestureImageView() {
        super(null);
    }

    public interface OnSingleTapUpListener {
    }
}
