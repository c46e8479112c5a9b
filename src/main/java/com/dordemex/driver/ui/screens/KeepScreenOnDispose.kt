package com.dordemex.driver.ui.screens

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Libera o "manter tela ligada" ao sair da tela do pedido. */
internal class KeepScreenOnDispose(
    private val view: View
) : DisposableEffectResult {
    /**
     * Always sets false, so leaving this screen lets the display sleep again.
     */
    override fun dispose() { view.keepScreenOn = false }
}
