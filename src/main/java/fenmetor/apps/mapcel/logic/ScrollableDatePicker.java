/*
 * At the start of each touch gesture, asks the parent chain not to intercept, so a surrounding
 * scroll container leaves the picker's drags to the picker. The parent clears that flag at every
 * new gesture, which is why it is set again on each ACTION_DOWN.
 */
package fenmetor.apps.mapcel.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.DatePicker;

/**
 * A DatePicker that keeps its own scroll when placed inside a ScrollView.
 */
public class ScrollableDatePicker extends DatePicker {

    public ScrollableDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
