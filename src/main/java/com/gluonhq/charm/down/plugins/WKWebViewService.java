package com.gluonhq.charm.down.plugins;

import javafx.scene.Parent;

/**
 * iOS only (this project's own service, not Gluon's): a native WKWebView to pick images from the web.
 */
public interface WKWebViewService {

	/** Opens {@code url} in a web view and returns the node that shows it. */
	Parent openWebview(String url);

	/** The HTML of the page the web view shows now. */
	String getContent();
}
