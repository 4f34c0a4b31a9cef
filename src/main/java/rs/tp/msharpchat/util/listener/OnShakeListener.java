package rs.tp.msharpchat.util.listener;

/**
 * Receives the two shake gestures the app distinguishes.
 */
public interface OnShakeListener {
    void onInwardShake(); // Inward shake

    void onHorizontalShake(); // Right/Left shake
}
