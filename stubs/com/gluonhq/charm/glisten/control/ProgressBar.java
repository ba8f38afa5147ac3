/* Stand-in for Gluon Glisten's ProgressBar (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.control;

/** Plain JavaFX progress bar (only its progress and visibility are used). */
public class ProgressBar extends javafx.scene.control.ProgressBar {
}
