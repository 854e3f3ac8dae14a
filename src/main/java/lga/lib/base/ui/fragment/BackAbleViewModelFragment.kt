/*
 * Adds Back handling to a BaseViewModelFragment. Once its view exists, a dispatcher callback
 * forwards Back to the overridable onBackPressed, which pops the parent back stack or finishes the
 * activity.
 */
package lga.lib.base.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.viewbinding.ViewBinding

/**
 * BaseViewModelFragment that goes back when the user presses Back while its view exists.
 */
abstract class BackAbleViewModelFragment<VB : ViewBinding> : BaseViewModelFragment<VB>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, the callback is removed when the view is destroyed, so a
        // fragment without a view no longer takes Back; it is enabled from the start, so it
        // consumes every Back while the view lives.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBackPressed()
        })
    }

    /**
     * Pops the fragment back stack, or finishes the activity when there is nothing to pop.
     */
    open fun onBackPressed() {
        if (parentFragmentManager.backStackEntryCount > 0) {
            parentFragmentManager.popBackStack()
        } else {
            requireActivity().finish()
        }
    }
}
