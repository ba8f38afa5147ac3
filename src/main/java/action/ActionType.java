package action;

/** What a change to a canvas object was: each one refreshes the slide and enters its history. */
public enum ActionType {
	INIT, SIZE, PATH_MOVE, ROTATE, FLIP, FILL, STROKE, TEXT, COMPOSE, DELETE
}
