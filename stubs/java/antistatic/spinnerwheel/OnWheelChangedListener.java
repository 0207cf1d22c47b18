package antistatic.spinnerwheel;

/** Part of the small working replacement for the spinnerwheel library: told of each item change. */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
