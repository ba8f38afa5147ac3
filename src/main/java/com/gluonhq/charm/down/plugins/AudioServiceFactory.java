package com.gluonhq.charm.down.plugins;

import com.gluonhq.charm.down.DefaultServiceFactory;

/**
 * Found by {@code Services.get(AudioService.class)}; creates
 * {@code com.gluonhq.charm.down.plugins.<platform>.<Platform>AudioService}, e.g. {@code desktop.DesktopAudioService}.
 */
public class AudioServiceFactory extends DefaultServiceFactory<AudioService> {

	public AudioServiceFactory() {
		super(AudioService.class);
	}
}
