/*
 * Lets the service lookup build the background music service for the running platform.
 */
package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Found by {@code Services.get(BackgroundMusicService.class)}; creates
 * {@code com.gluonhq.charm.down.plugins.<platform>.<Platform>BackgroundMusicService}.
 */
public class BackgroundMusicServiceFactory extends DefaultServiceFactory<BackgroundMusicService> {

	public BackgroundMusicServiceFactory() {
		// Passing the interface type tells the default factory which implementation to look up.
		super(BackgroundMusicService.class);
	}
}
