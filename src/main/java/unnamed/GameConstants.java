package unnamed;

public interface GameConstants {

    /** Pixels the camera leads per step of the horizontal look nibble. */
    int SCROLL_STEP_X = 8;
    /** Pixels the camera leads per step of the vertical look nibble. */
    int SCROLL_STEP_Y = 8;
}
