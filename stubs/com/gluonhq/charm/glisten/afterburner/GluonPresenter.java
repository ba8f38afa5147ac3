/* Stand-in for Gluon Glisten Afterburner's GluonPresenter (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.afterburner;

import com.gluonhq.charm.glisten.application.MobileApplication;

/** Base class of the FXML presenters: gives access to the running application. */
public abstract class GluonPresenter<T extends MobileApplication> {

	@SuppressWarnings("unchecked")
	public T getApp() {
		return (T) MobileApplication.getInstance();
	}
}
