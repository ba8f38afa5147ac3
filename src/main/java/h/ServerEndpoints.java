package h;

/** Addresses of the animation server, from the system property {@code animation.server}. */
public final class ServerEndpoints {
    public static final String SERVER_PROPERTY = "animation.server";
    public static final String DEFAULT_SERVER = "http://localhost:8080";

    private ServerEndpoints() {
    }

    public static String getBaseUrl() {
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Followed by a URL-encoded screenshot name, gives the screenshot image. */
    public static String getImageBaseUrl() {
        return getBaseUrl() + "/image?name=";
    }

    /** Followed by a URL-encoded video (or help video) name, gives the file. */
    public static String getDownloadBaseUrl() {
        return getBaseUrl() + "/download?name=";
    }
}
