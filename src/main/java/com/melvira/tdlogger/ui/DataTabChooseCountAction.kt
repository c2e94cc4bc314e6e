/*
 * Click handler for one entry of the count menu: it hides the menu, then hands the chosen count n
 * to chooseCount together with the screen's shared state holders and coroutine scope.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

/** Closes the count menu and applies the chosen count [n]. */
internal class DataTabChooseCountAction(
    private val n: Int,
    private val countMenu: MutableState<Boolean>,
    private val layout: MutableIntState,
    private val selected: MutableState<String?>,
    private val scope: CoroutineScope,
    private val ownBusy: MutableState<Boolean>,
    private val container: AppContainer,
    private val table: MutableState<CollectorClient.RecordTable?>,
    private val updatedAt: MutableState<String?>,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val quantity: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before the count is applied, so it is dismissed regardless of what
        // chooseCount then does.
        countMenu.value = false
        // The holders are passed on as they are and n goes last, in the parameter order
        // chooseCount expects.
        chooseCount(layout, selected, scope, ownBusy, container, table, updatedAt, message, messageOk, quantity, n)
    }
}
