/*
 * A mutable holder: it can be built empty and filled through the setters, or built with all three
 * values at once; every accessor reads or writes its field unchanged.
 */
package h;

import status.ResponseStatus;

/** The server's answer: a status, a message for the user and the data asked for. */
public class ResponseBean<T> {
    private ResponseStatus status;
    private String message;
    /**
     * T is chosen by the caller; nothing here ties the data to the status, so data may be null on
     * any status.
     */
    private T data;

    public ResponseBean() {
    }

    public ResponseBean(ResponseStatus status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
