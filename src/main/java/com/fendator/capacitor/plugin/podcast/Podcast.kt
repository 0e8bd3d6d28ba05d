/*
 * Holds one podcast episode's audio and image URLs, display text and analytics labels, turns it
 * into a Media3 MediaItem for playback, and can be sent through a Parcel. The title is cleaned
 * once in init by removing audio file extensions, so equality, hashing and parcelling all use the
 * cleaned title. writeToParcel writes the six strings in constructor order. CREATOR reads them
 * back in that same order through the constructor, so the cleaning runs again on a title that is
 * already clean.
 */
package com.fendator.capacitor.plugin.podcast

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

public class Podcast(
    public val audioUrl: String,
    public val imageUrl: String,
    title: String,
    private val subtitle: String,
    public val analyticsContentType: String,
    public val analyticsScope: String,
) : Parcelable {

    public var title: String = title
        private set

    /**
     * Runs after the property initializer above, so stripAudioExtension reads the raw constructor
     * title.
     */
    init {
        this.title = stripAudioExtension()
    }

    /**
     * Removes every occurrence, not only a trailing one, and matches case exactly: "ep.mp3"
     * becomes "ep", while "ep.MP3" stays unchanged.
     */
    private fun stripAudioExtension(): String {
        return  title
            .replace(".mp3", "")
            .replace(".wav", "")
            .replace(".m4a", "")
            .replace(".ogg", "")
    }

    private fun buildMetadata(): MediaMetadata {
        return MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setArtist(subtitle)
            .apply { if (imageUrl.isNotEmpty()) setArtworkUri(Uri.parse(imageUrl)) }
            .setIsPlayable(true)
            .build()
    }

    public fun toMediaItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId("podcast")
            .setUri(Uri.parse(audioUrl))
            .setMimeType("audio/mpeg")
            .setMediaMetadata(buildMetadata())
            .build()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Podcast) return false

        if (audioUrl != other.audioUrl) return false
        if (imageUrl != other.imageUrl) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (analyticsContentType != other.analyticsContentType) return false
        if (analyticsScope != other.analyticsScope) return false

        return true
    }

    override fun hashCode(): Int {
        var result = audioUrl.hashCode()
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + subtitle.hashCode()
        result = 31 * result + analyticsContentType.hashCode()
        result = 31 * result + analyticsScope.hashCode()
        return result
    }

    override fun toString(): String {
        return "Podcast(audioUrl=$audioUrl, imageUrl=$imageUrl, title=$title, subtitle=$subtitle, analyticsContentType=$analyticsContentType, analyticsScope=$analyticsScope)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.audioUrl)
        dest.writeString(this.imageUrl)
        dest.writeString(this.title)
        dest.writeString(this.subtitle)
        dest.writeString(this.analyticsContentType)
        dest.writeString(this.analyticsScope)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<Podcast> = object : Parcelable.Creator<Podcast> {
            override fun createFromParcel(parcel: Parcel): Podcast = Podcast(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
            override fun newArray(size: Int): Array<Podcast?> = arrayOfNulls(size)
        }
    }
}
