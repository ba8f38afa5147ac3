/* Stand-in for Gluon Charm Down's PicturesService plugin (not served here): the interface only, written from this project's calls; no implementation is registered on desktop. */
package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.Optional;

import javafx.scene.image.Image;

/** Picks pictures from the device gallery (phones only). */
public interface PicturesService {
	Optional<Image> loadImageFromGallery();

	/** The file of the picture last loaded. */
	Optional<File> getImageFile();
}
