/*
 * Supplies fixed preview collections and genres, and picks cover images for any URI. Each pick
 * seeds Random with the URI's hashCode, so a given URI keeps mapping to the same cover. Genre ids
 * are drawn unseeded, so they change on every call.
 */
package com.fenriro.sdk.audiobrowser.domain

import android.net.Uri
import com.fenriro.sdk.audiobrowser.data.musicLibrary.MusicLibraryItem
import kotlin.random.Random

internal class DummyMusicLibraryDataProvider {

    private val previewCollectionList = listOf(
        "Calm",
        "Energizing",
        "EDM",
        "Sad",
        "Fitness",
        "Beautiful",
    )

    private val previewGenresList = listOf(
        "Ambient",
        "Classical",
        "Country",
        "House",
        "IndieRock",
        "Pop",
        "Trance"
    )

    fun getShortCollectionList(): List<MusicLibraryItem> = previewCollectionList.map { item ->
        MusicLibraryItem(
            item,
            "${resourceUri}Collection-${item}.png"
        )
    }

    fun getShortGenresList(): List<TrackCategory> = previewGenresList.map { item ->
        TrackCategory(
            id = Random.nextInt(),
            title = item,
            type = TrackCategory.Type.TRACKS,
            imageUri = Uri.parse("${resourceUri}Genre-${item}.png"),
        )
    }

    fun getRandomGenreCover(uri: Uri): Uri {
        val genresList = getShortGenresList()
        // Only imageUri is read, so the fresh random ids do not affect the result. nextInt(size)
        // would throw if the list were empty.
        return genresList[Random(uri.hashCode()).nextInt(genresList.size)].imageUri
    }

    fun getRandomCollectionUri(uri: Uri): Uri {
        val collectionsList = getShortCollectionList()
        return Uri.parse(collectionsList[Random(uri.hashCode()).nextInt(collectionsList.size)].coverUrl)
    }

    fun getRandomTrackCoverUri(uri: Uri): Uri =
        Uri.parse("${resourceUri}cover-${Random(uri.hashCode()).nextInt(1, 5)}.png")

    companion object {
        private const val resourceUri = "https://media.example/"
    }
}
