package service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.connect.GluonObservableList;

import h.ResponseBean;
import h.ServerEndpoints;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import remote.AnimationItem;
import remote.PathCoordinate;
import response.ResponseCallback;

/**
 * Client of the animation server (see ServerEndpoints for its address). Every call runs off the JavaFX thread
 * and answers on it; the callback gets {@code null} when the server cannot be reached or answers nonsense.
 * Answers are JSON {"status":…,"message":…,"data":…}; binary data travels base64 inside it, uploads as the raw body.
 */
public final class AnimationService {
    private static final AnimationService INSTANCE = new AnimationService();

    /**
     * Type tokens keep the generic data types for Jackson.
     */
    private static final TypeReference<ResponseBean<String>> STRING = new TypeReference<ResponseBean<String>>() { };
    private static final TypeReference<ResponseBean<byte[]>> BYTES = new TypeReference<ResponseBean<byte[]>>() { };
    private static final TypeReference<ResponseBean<List<AnimationItem>>> ITEMS = new TypeReference<ResponseBean<List<AnimationItem>>>() { };
    private static final TypeReference<ResponseBean<List<PathCoordinate>>> COORDINATES = new TypeReference<ResponseBean<List<PathCoordinate>>>() { };

    /**
     * Fields the client does not know are ignored, not rejected.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Only connecting is limited to 5 s; the request itself sets no timeout.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * A cached pool starts a thread per waiting call. The threads are daemons, so they never keep
     * the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "animation-service");
        thread.setDaemon(true);
        return thread;
    });

    private AnimationService() {
    }

    public static AnimationService getInstance() {
        return INSTANCE;
    }

    /** Makes sure the client exists; kept for the callers that call it before each request. */
    public static void prepare() {
        getInstance();
    }

    public static void fetchAnimations(ResponseCallback<GluonObservableList<AnimationItem>> callback) {
        INSTANCE.call("GET", "/animations", null, ITEMS, observable(callback));
    }

    public static void recordView(Long id, ResponseCallback<String> callback) {
        INSTANCE.call("POST", "/animations/view" + query("id", id), null, STRING, callback);
    }

    public static void recordPlay(Long id, ResponseCallback<String> callback) {
        INSTANCE.call("POST", "/animations/play" + query("id", id), null, STRING, callback);
    }

    /** The content of the .ffxml file named ffxml (an AnimationItem's getFfxml()). */
    public static void fetchFfxml(String ffxml, ResponseCallback<String> callback) {
        INSTANCE.call("GET", "/ffxml" + query("name", ffxml), null, STRING, callback);
    }

    public static void deleteAnimation(String name, ResponseCallback<String> callback) {
        INSTANCE.call("POST", "/animations/delete" + query("name", name), null, STRING, callback);
    }

    /** Saves (or replaces) the animation called name with its .ffxml content and a PNG screenshot. */
    public void saveAnimation(String name, byte[] ffxml, byte[] screenShot, ResponseCallback<String> callback) {
        // A LinkedHashMap keeps ffxml before screenshot; Jackson writes the byte arrays as base64
        // strings.
        Map<String, byte[]> body = new LinkedHashMap<>();
        body.put("ffxml", ffxml);
        body.put("screenshot", screenShot);
        call("POST", "/animations/save" + query("name", name), body, STRING, callback);
    }

    /** An uploaded file (picture or voice) by name. */
    public void downloadFile(String name, ResponseCallback<byte[]> callback) {
        call("GET", "/files" + query("name", name), null, BYTES, callback);
    }

    public void uploadImage(String name, byte[] image, ResponseCallback<String> callback) {
        call("POST", "/files" + query("name", name), image, STRING, callback);
    }

    /** Uploads a WAV voice file; the answer is its length in seconds, e.g. "3.5". */
    public void analyzeVoice(String name, byte[] wav, ResponseCallback<String> callback) {
        call("POST", "/voice" + query("name", name), wav, STRING, callback);
    }

    public void downloadMusic(String name, ResponseCallback<byte[]> callback) {
        call("GET", "/music" + query("name", name), null, BYTES, callback);
    }

    public void uploadMusic(String name, byte[] music, ResponseCallback<String> callback) {
        call("POST", "/music" + query("name", name), music, STRING, callback);
    }

    /** Traces the dark lines of a picture into paths; a coordinate of type 0 starts a path. */
    public void traceImage(byte[] image, ResponseCallback<GluonObservableList<PathCoordinate>> callback) {
        call("POST", "/trace", image, COORDINATES, observable(callback));
    }

    /** Makes the video of the animation name from a capture (ZIP of PNG frames); answers "1", or "-1" if not the user's own. */
    public void exportVideo(String name, byte[] capture, List<String> audios, String backgroundMusic, ResponseCallback<String> callback) {
        // Each audio name repeats the key, as audio=a&audio=b; a null bg is left out.
        call("POST", "/export" + query("name", name, "audio", audios, "bg", backgroundMusic), capture, STRING, callback);
    }

    /** As exportVideo, the capture streamed from its file. */
    public void exportVideoFile(File capture, String name, List<String> audios, String backgroundMusic, ResponseCallback<String> callback) {
        // The capture is streamed from disk; a missing file fails the call, and the callback gets
        // null.
        call("POST", "/export" + query("name", name, "audio", audios, "bg", backgroundMusic), capture, STRING, callback);
    }

    /** body: null (none), byte[] or File (sent as is), anything else (sent as JSON). */
    private <T> void call(String method, String path, Object body, TypeReference<ResponseBean<T>> type, ResponseCallback<T> callback) {
        executor.execute(() -> {
            ResponseBean<T> answer = null;
            try {
                // byte[] and File must be tested before the JSON fallback, or raw bytes would be
                // sent as a base64 JSON string.
                HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                        : body instanceof byte[] ? HttpRequest.BodyPublishers.ofByteArray((byte[]) body)
                        : body instanceof File ? HttpRequest.BodyPublishers.ofFile(((File) body).toPath())
                        : HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body));
                HttpRequest request = HttpRequest.newBuilder(URI.create(ServerEndpoints.getBaseUrl() + path))
                        .method(method, publisher).build();
                HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
                // The HTTP status is not checked. Any body that parses is the answer; one that
                // does not parse gives null.
                answer = mapper.readValue(response.body(), type);
            } catch (Exception e) {
                System.err.println("animation server " + path + ": " + e);
            }
            // An effectively final copy for the lambda.
            ResponseBean<T> result = answer;
            // The callback runs exactly once, on the JavaFX thread, even on failure.
            Platform.runLater(() -> callback.onResponse(result));
        });
    }

    /** Turns an answer holding a List into one holding a GluonObservableList. */
    private static <E> ResponseCallback<List<E>> observable(ResponseCallback<GluonObservableList<E>> callback) {
        return response -> {
            if (response == null) {
                callback.onResponse(null);
                return;
            }
            GluonObservableList<E> list = new GluonObservableList<>();
            // Null data becomes an empty list, so only a failed call gives the callback null.
            if (response.getData() != null) {
                list.addAll(response.getData());
            }
            callback.onResponse(new ResponseBean<>(response.getStatus(), response.getMessage(), list));
        };
    }

    /** "?k1=v1&k2=v2…"; a List value repeats its key; null values are left out. */
    private static String query(Object... pairs) {
        StringBuilder query = new StringBuilder();
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A single value, null included, is wrapped as a one-element list; nulls are then
            // skipped.
            Iterable<?> values = pairs[i + 1] instanceof Iterable ? (Iterable<?>) pairs[i + 1] : Collections.singletonList(pairs[i + 1]);
            for (Object value : values) {
                if (value != null) {
                    // Keys go in as they are; only values are encoded. For example, name "a b"
                    // with audio [x, y] gives "?name=a+b&audio=x&audio=y".
                    query.append(query.length() == 0 ? '?' : '&').append(pairs[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
                }
            }
        }
        return query.toString();
    }
}
