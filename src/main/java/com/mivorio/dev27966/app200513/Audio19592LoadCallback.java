/*
 * Takes the outcome of a ShoutcastInfoTask for one item and always ends in owner.showTrackInfo,
 * with the loaded metadata on success and StreamMetadata.empty() on error.
 */
package com.mivorio.dev27966.app200513;

/**
 * Shoutcast info callback bound to one activity and one audio item.
 */
final class Audio19592LoadCallback implements ShoutcastInfoTask.LoadCallback {
	final Audio19592 owner;
	final AudioItem item;
	
	Audio19592LoadCallback(final Audio19592 owner, final AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}
	
	@Override
	public final void onError(final String uri, final int errorCode) {
		// Callback for shoutcast information task
	    if (errorCode == -3 || errorCode == -1) {
	    	owner.lastBadUrl = uri;
	    }
	    owner.showTrackInfo(item, StreamMetadata.empty());
	}

	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		// Callback for shoutcast information task
		owner.showTrackInfo(item, metadata);
	};
}
