package mode;

/** What dragging or double clicking an object's centre marker does. */
public enum EditMode {
	MOVE, ROTATE_COCKWISE, ROTATE_UNCOCKWISE, SHEER, FLIP_UPDOWN, FLIP_LEFTRIGHT
}
