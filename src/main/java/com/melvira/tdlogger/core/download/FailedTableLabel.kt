/*
 * Function object that labels a table outcome as its table name followed by 失败.
 */
package com.melvira.tdlogger.core.download

internal object FailedTableLabel : (TableOutcome) -> CharSequence {
    override fun invoke(outcome: TableOutcome): CharSequence {
        return "${outcome.table} 失败"
    }
}
