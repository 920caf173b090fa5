/*
 * Exposes the view model's refresh as a plain function value that takes no arguments.
 */
package com.dralerix.yuno.feature.home

/**
 * HomeScreen 中对 HomeViewModel.refresh 的函数引用。
 */
private class RefreshHomeAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
