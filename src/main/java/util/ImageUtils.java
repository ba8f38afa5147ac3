package util;

import com.jalderel.animation.ImageEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.WritableImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Image sources of web pages, and images saved as PNG. */
public final class ImageUtils {

	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

	private ImageUtils() {
	}

	/** the http(s) sources of the img tags in an HTML text */
	public static ArrayList<String> parseImageSources(String html) {
		ArrayList<String> sources = new ArrayList<>();
		Matcher matcher = IMG_SRC.matcher(html == null ? "" : html);
		while (matcher.find()) {
			addSource(sources, matcher.group(1));
		}
		return sources;
	}

	/** the http(s) sources of the img elements of a loaded page */
	public static ArrayList<String> extractImageSources(Document document) {
		ArrayList<String> sources = new ArrayList<>();
		NodeList images = document.getElementsByTagName("img");
		for (int i = 0; i < images.getLength(); i++) {
			addSource(sources, ((Element) images.item(i)).getAttribute("src"));
		}
		return sources;
	}

	private static void addSource(ArrayList<String> sources, String src) {
		if (src != null && src.startsWith("http") && !sources.contains(src))
			sources.add(src);
	}

	public static void saveImage(WritableImage image, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new ImageEncoder(image, true).encode());
		}
	}
}
