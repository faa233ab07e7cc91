package com.beldaren.remonlineowner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject

/**
 * Builds every ViewModel through its @Inject constructor, handing each parameter the one of
 * [instances] that is of its type.
 */
class ViewModelFactory(private val instances: List<Any>) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val constructor = modelClass.constructors.first { it.isAnnotationPresent(Inject::class.java) }
        val arguments = constructor.parameterTypes.map { type -> instances.first { type.isInstance(it) } }
        return constructor.newInstance(*arguments.toTypedArray()) as T
    }
}
