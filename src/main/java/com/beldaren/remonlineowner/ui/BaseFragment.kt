/*
 * Base for fragments that need the application's ViewModel factory and a way to show an error
 * snackbar through the host screen.
 */
package com.beldaren.remonlineowner.ui

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.RemOnlineDirectorApplication

/**
 * Every tab and filter page: gets the app's ViewModel factory once attached.
 */
open class BaseFragment : Fragment() {

    /**
     * Null until onAttach, so read it from onCreate onwards.
     */
    var viewModelFactory: ViewModelProvider.Factory? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModelFactory = (context.applicationContext as RemOnlineDirectorApplication).viewModelFactory
    }

    fun showSnackError(message: String) {
        (activity as? BaseActivity)?.showSnackError(message)
    }
}
