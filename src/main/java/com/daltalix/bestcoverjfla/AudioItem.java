package com.daltalix.bestcoverjfla;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable because the screen keeps it in its saved state and hands it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * The track's type. The track-types string array holds exactly these names.
     */
    public enum SourceType {
        /**
         * These names travel through parcels by name() and match the track-types string array, so
         * renaming one breaks both.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM, FILE_PLAYLIST, STREAM_PLAYLIST;

        public boolean isLive() {
            // STREAM_PLAYLIST counts as both live and a playlist.
            return this == LIVE_STREAM || this == STREAM_PLAYLIST;
        }

        public boolean isPlaylist() {
            return this == FILE_PLAYLIST || this == STREAM_PLAYLIST;
        }
    }

    // Its empty uri keeps it (and any parcelled copy) from matching any item, see isSameAs.
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    /**
     * artist, album and year are not set by the constructor and stay null until assigned; they are
     * parcelled either way.
     */
    public String uri, title, description, artist, album, year;
    public SourceType source;

    public AudioItem(String uri, String title, String description, SourceType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        // A null name comes back as a null source; valueOf throws on a name no constant has.
        source = (sourceName != null) ? SourceType.valueOf(sourceName) : null;
    }

    /**
     * @return the one shared item that is the same as no other item (for "nothing is playing")
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /**
     * @return true for a remote http or https address; bundled assets are never downloaded
     */
    public boolean isDownloadable() {
        return !isAsset() && isRemote(uri);
    }

    /**
     * @return true for a live stream: it has no tags, so its address is what sharing shows
     */
    public boolean isShowingUri() {
        return source != null && source.isLive();
    }

    public boolean isSameAs(AudioItem other) {
        // An empty or null uri matches nothing, not even the same object; titles compare
        // null-safely, so two null titles match.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && source == other.source && TextUtils.equals(title, other.title);
    }

    /**
     * @return true when both are null or a is the same as b
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a == null) ? b == null : a.isSameAs(b);
    }

    static boolean isRemote(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((source != null) ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
