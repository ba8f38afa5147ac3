package response;

import h.ResponseBean;

/** Receives the server's answer on the JavaFX thread; {@code null} when the server could not be reached. */
@FunctionalInterface
public interface ResponseCallback<T> {
    void onResponse(ResponseBean<T> response);
}
