package exception;

/** The web page has no document to read the images from. */
public class MissingDocumentException extends Exception {

	private static final long serialVersionUID = 1L;
}
