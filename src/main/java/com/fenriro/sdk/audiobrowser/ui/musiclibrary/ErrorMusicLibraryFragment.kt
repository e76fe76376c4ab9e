/*
 * Stands in for the music library content when loading fails: its whole view is one TextView built
 * in code with the failure string, and newInstance stores the given action in the arguments under
 * ARG_ACTION.
 */
package com.fenriro.sdk.audiobrowser.ui.musiclibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.fenriro.sdk.audiobrowser.R
import com.fenriro.sdk.audiobrowser.ui.MusicLibraryViewModel.MusicLibraryAction

/**
 * The music library's error screen: the loading failure message in place of the content.
 */
class ErrorMusicLibraryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setText(R.string.track_loading_failed) }

    companion object {
        private const val ARG_ACTION = "arg_action"

        /**
         * bundleOf throws for a value type that a Bundle can't hold.
         */
        fun newInstance(action: MusicLibraryAction) = ErrorMusicLibraryFragment().apply {
            arguments = bundleOf(ARG_ACTION to action)
        }
    }
}
