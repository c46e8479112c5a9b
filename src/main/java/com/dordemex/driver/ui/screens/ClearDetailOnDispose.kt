/*
 * Effect disposal handle that calls the view model's clearDetail when the effect leaves
 * composition.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.dordemex.driver.ui.DriverViewModel

private class ClearDetailOnDispose(
    private val vm: DriverViewModel
) : DisposableEffectResult {
    override fun dispose() { vm.clearDetail() }
}
