/*
 * Flow collector that runs onBack once for every Unit value emitted to it.
 */
package com.dordemex.driver.ui.screens

import kotlinx.coroutines.flow.FlowCollector

private class OnBackCollector(
    private val onBack: () -> Unit
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) { onBack() }
}
