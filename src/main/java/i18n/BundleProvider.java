/*
 * The bundle is loaded once, when the class is first initialised, and every caller gets that same
 * instance.
 */
package i18n;

import java.util.ResourceBundle;

/** The program's texts, from i18n/messages.properties. */
public final class BundleProvider {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("i18n.messages");

	private BundleProvider() {
	}

	public static ResourceBundle getBundle() {
		return BUNDLE;
	}
}
