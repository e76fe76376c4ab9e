package com.fenriro.sdk.veui.data

import com.fenriro.sdk.veui.domain.InterestData

/**
 * Looks up interests for the text typed into an interest interaction. The catalogue is held here;
 * an interest matches when one of its words starts with the query (any case); those that start
 * with the whole query come first, then the rest, each in catalogue order.
 */
class InterestLoader(
    private val catalogue: List<String> = DEFAULT_INTERESTS
) {

    fun loadInterests(query: String?): List<InterestData> {
        val text = query?.trim().orEmpty()
        if (text.isEmpty()) return emptyList()
        val matches = catalogue.filter { interest ->
            interest.split(' ').any { it.startsWith(text, ignoreCase = true) } ||
                interest.startsWith(text, ignoreCase = true)
        }
        val (prefixed, others) = matches.partition { it.startsWith(text, ignoreCase = true) }
        return (prefixed + others).take(MAX_RESULTS).map { InterestData(it) }
    }

    companion object {
        private const val MAX_RESULTS = 10

        val DEFAULT_INTERESTS = listOf(
            "Art", "Animals", "Anime", "Baking", "Basketball", "Beauty", "Books", "Camping", "Cars",
            "Cinema", "Coffee", "Comedy", "Cooking", "Cycling", "Dance", "Design", "DIY", "Fashion",
            "Fishing", "Fitness", "Food", "Football", "Gaming", "Gardening", "Hiking", "History",
            "Interior design", "Languages", "Makeup", "Movies", "Music", "Nature", "Painting", "Pets",
            "Photography", "Podcasts", "Running", "Science", "Skateboarding", "Skiing", "Soccer",
            "Space", "Sports", "Street food", "Surfing", "Swimming", "Technology", "Tennis",
            "Theatre", "Travel", "Video games", "Volleyball", "Yoga"
        )
    }
}
