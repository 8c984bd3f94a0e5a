package com.mivorio.dev27966.app200513;

/**
 * Hands stream metadata loaded for one item back to its Audio19589 instance.
 */
final class TrackInfoLoadCallback implements ShoutcastInfoTask.LoadCallback {
	final Audio19589 audio;
	final AudioItem item;
	TrackInfoLoadCallback(Audio19589 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}
	@Override
	public final void onError(final String uri, final int errorCode) {
		// Only error codes -3 and -1 keep the stream URI in lastBadUrl. Other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadUrl = uri;
		}
		audio.showTrackInfoDialog(item, StreamMetadata.empty());
	}
}
