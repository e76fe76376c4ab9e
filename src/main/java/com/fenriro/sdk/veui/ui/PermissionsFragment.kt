/*
 * Requests a set of runtime permissions as soon as its view is created, reports the result to a
 * Callback and then pops itself by TAG. Instances must come from newInstance, because the
 * permission list is read from the arguments bundle. The callback is bound in onAttach and cleared
 * in onDetach, so results that arrive while detached are dropped.
 */
package com.fenriro.sdk.veui.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.ext.popFragmentByTag

class PermissionsFragment : Fragment(R.layout.fragment_permissions) {

    private var callback: Callback? = null

    /**
     * Being lazy, this reads the arguments on first use in onViewCreated, and it throws there if
     * the fragment was built without newInstance.
     */
    private val permissionsToRequest: Array<String> by lazy {
        arguments?.getStringArray(EXTRA_PERMISSIONS_TO_REQUEST) ?: error("Permissions must be set")
    }

    /**
     * It is registered as a field initializer, before the fragment is created, as the Activity
     * Result API requires.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.containsValue(false)) {
            // Only the denied names are passed: {CAMERA=true, RECORD_AUDIO=false} gives
            // [RECORD_AUDIO]. Both branches close the fragment.
            callback?.onPermissionDenied(results.filterValues { !it }.keys.toTypedArray())
            closeFragment()
        } else {
            callback?.onPermissionsGranted()
            closeFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements Callback takes precedence over the host context. The
        // also block runs only on the context branch, and if neither source matches, the callback
        // stays null and is only logged.
        callback = (parentFragment as? Callback) ?: (this.context as? Callback).also {
            when (it) {
                null -> {
                    if (this.context == null) {
                        Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                    } else {
                        Log.wtf(
                            javaClass.simpleName,
                            "Can not get ${Callback::class.java.simpleName} callback"
                        )
                    }
                }
            }
        }
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs on every onViewCreated, so a recreated view asks for the permissions again.
        requestPermissionLauncher.launch(permissionsToRequest)
    }

    private fun closeFragment() {
        requireActivity().supportFragmentManager.popFragmentByTag(TAG)
    }

    companion object {

        private const val EXTRA_PERMISSIONS_TO_REQUEST = "EXTRA_PERMISSIONS_TO_REQUEST"

        fun newInstance(permissionsToRequest: Array<String>): PermissionsFragment =
            PermissionsFragment().also {
                // An empty array fails here with IllegalStateException, after the fragment object
                // has been constructed.
                check(permissionsToRequest.isNotEmpty()) { "Permissions must not be empty" }
                it.arguments = bundleOf(EXTRA_PERMISSIONS_TO_REQUEST to permissionsToRequest)
            }

        const val TAG = "PermissionsFragment"
    }

    interface Callback {
        fun onPermissionsGranted()
        fun onPermissionDenied(permission: Array<String>)
    }
}
