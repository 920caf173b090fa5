/*
 * Invoking it, or calling perform, runs the view model's load method with no arguments.
 */
package com.dralerix.yuno.feature.library

class LoadLibraryAction(val vm: LibraryViewModel) : () -> Unit {
    fun perform() {
        vm.load()
    }

    override fun invoke() = perform()
}
