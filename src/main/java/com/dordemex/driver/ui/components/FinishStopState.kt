package com.dordemex.driver.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize
import com.dordemex.driver.data.DriverOrder

/**
 * Estado da etapa "Finalizar parada" para o motorista concluir todas
 * as entregas do ponto de uma vez:
 *   • Códigos 1-a-1 OU uma única assinatura do cliente para o ponto todo;
 *   • cada entrega encerra independentemente e o motorista refaz só o código
 *     reprovado.
 */
class FinishStopState(
    private val orders: List<DriverOrder>,
    /** Entregas já concluídas numa chamada anterior. */
    initialDone: Set<Long> = emptySet(),
) {
    /** Código digitado por orderId. */
    val codes: SnapshotStateMap<Long, String> = mutableStateMapOf<Long, String>()
    /** Motivo de falha por orderId quando o código foi reprovado. */
    val errors: SnapshotStateMap<Long, String> = mutableStateMapOf<Long, String>()
    /** Entregas já concluídas (encerram-se independentemente). */
    var done by mutableStateOf(initialDone)
    /** Troca digitar código pela assinatura única do ponto todo. */
    var useSignature by mutableStateOf(false)

    val signature = SignaturePad()

    /** Medida do canvas da assinatura. */
    var sigSize by mutableStateOf(IntSize(1, 1))

    /** Ainda não concluídas, na ordem da lista. */
    val pending: List<DriverOrder> get() = orders.filter { it.id !in done }

    /** Todas as pendentes têm código de 4 caracteres. */
    val allFilled: Boolean
        get() = pending.isNotEmpty() && pending.all { (codes[it.id] ?: "").length == 4 }

    /**
     * Signature mode ignores typed codes. An empty pending list is never ready.
     */
    val ready: Boolean
        get() = pending.isNotEmpty() && (if (useSignature) signature.hasInk else allFilled)

    /**
     * Aplica o resultado do dispatch: null = concluída; motivo = falha.
     * Entregas concluídas saem da lista; os códigos reprovados são limpos
     * para redigitar. Retorna true quando a parada fechou por completo.
     */
    fun applyResult(errs: Map<Long, String?>): Boolean {
        // Only null results are added, and done only grows.
        done = done + errs.filterValues { it == null }.keys
        errs.forEach { (id, e) -> if (e != null) errors[id] = e else errors.remove(id) }
        // A rejected code is reset to an empty string, so allFilled stays false until it is
        // retyped. A completed delivery's code is removed.
        errs.forEach { (id, e) -> if (e == null) codes.remove(id) else codes[id] = "" }
        // Counts completed ids against the list size. For example, 3 orders with 1 done earlier
        // and 2 null results gives 3 >= 3, so the stop closes.
        return done.size >= orders.size
    }
}
