package common;

/** Receives a length in seconds, such as a recorded voice's. */
public interface DurationHandler {
	void setDuration(double duration);
}
