/*
 * Describes one playlist track as a Parcelable value: location, kind, title, description, and the
 * optional album, artist and year. matches and areSame compare tracks by uri, type and title.
 * isAsset and isCacheable classify tracks by type alone. CREATOR and writeToParcel must keep the
 * same field order.
 */
package com.mivorio.dev27966.app200513;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri: an asset file name under the playlist's folder, or an
 * http(s) URL), what kind it is (type) and its texts. Screens pass it in Intents and Bundles.
 */
public class AudioItem implements Parcelable
{
    private static final AudioItem EMPTY = new AudioItem("", "", "", Playlist.TrackType.FILE);

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads in the order writeToParcel writes: uri, title, description and the type name,
            // then album, artist and year, which the constructor does not take.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Playlist.TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final Playlist.TrackType type;
    /**
     * title, album, artist and year can change after creation; uri, type and description cannot.
     */
    public String title;
    public final String description;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Playlist.TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The one item that stands for no track; it matches no track of a playlist.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Whether a and b are the same track; false when a is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.matches(b);
    }

    /**
     * Whether other is the same track: the same location, kind and title.
     */
    public boolean matches(AudioItem other)
    {
        // TextUtils.equals counts two nulls as equal. Description, album, artist and year are not
        // compared, so an item whose texts were edited still matches.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset()
    {
        return type == Playlist.TrackType.ASSET;
    }

    /**
     * A remote file can be downloaded to the cache; assets and live streams can't.
     */
    public boolean isCacheable()
    {
        return type == Playlist.TrackType.FILE;
    }

    /**
     * Whether the uri is a web address that a share text can carry.
     */
    public boolean hasShareableUri()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The enum travels by name, and CREATOR rebuilds it with valueOf.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }
}
