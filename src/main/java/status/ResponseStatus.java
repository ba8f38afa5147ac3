package status;

/** Outcome of a call to the animation server. */
public enum ResponseStatus {
    SUCCESS,
    FAIL,
    NOTLOGIN
}
