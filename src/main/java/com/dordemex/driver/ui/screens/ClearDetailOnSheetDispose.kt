/*
 * Effect disposal handle, visible within the module, that calls the view model's clearDetail when
 * the effect is disposed.
 */
package com.dordemex.driver.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.dordemex.driver.ui.DriverViewModel

internal class ClearDetailOnSheetDispose(
    private val vm: DriverViewModel
) : DisposableEffectResult {
    override fun dispose() { vm.clearDetail() }
}
