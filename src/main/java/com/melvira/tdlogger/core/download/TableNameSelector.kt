/*
 * Function object that maps a table outcome to its table field unchanged.
 */
package com.melvira.tdlogger.core.download

internal object TableNameSelector : (TableOutcome) -> CharSequence {
    override fun invoke(outcome: TableOutcome): CharSequence {
        return outcome.table
    }
}
