package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/** Part of the small working replacement for the spinnerwheel library: the vertical wheel the layouts use. */
public class WheelVerticalView extends AbstractWheel {
    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
