package com.gluonhq.charm.down.plugins;

import java.io.File;

/**
 * Background music while all slides play (this project's own service, not Gluon's).
 */
public interface BackgroundMusicService {

	void startPlay(File file);

	void stopPlay();
}
