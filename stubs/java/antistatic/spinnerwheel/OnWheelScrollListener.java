package antistatic.spinnerwheel;

/** Part of the small working replacement for the spinnerwheel library: told when a drag starts and ends. */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
