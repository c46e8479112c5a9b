package com.dordemex.driver.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dordemex.driver.data.Session

/**
 * Religa o [DeliveryAlertService] após o boot do aparelho — só quando o
 * entregador está autenticado e online. Falhas ao iniciar o serviço são
 * ignoradas.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered here is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val session = Session(context)
        // A blank token counts as logged out, the same as null.
        if (session.token.isNullOrBlank() || !session.isOnline) return
        runCatching { DeliveryAlertService.start(context) }
    }
}
