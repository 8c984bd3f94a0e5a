/*
 * Receives the outcome of a stream metadata query for one item and passes it to the owner's
 * showTrackInfo. On an error it passes StreamMetadata.empty() instead, so the owner shows the
 * item's info either way and may also record the failing URI.
 */
package com.mivorio.dev27966.app200513;

final class Audio19186LoadCallback
	implements ShoutcastInfoTask.LoadCallback
{
	final Audio19186 owner;
	final AudioItem item;

	Audio19186LoadCallback(Audio19186 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int reason) {
		// Only reasons -3 and -1 keep the URI in lastBadUrl; other reasons are ignored.
		if ((reason == -3) || (reason == -1)) {
			owner.lastBadUrl = uri;
		}
		owner.showTrackInfo(item, StreamMetadata.empty());
	}
}
