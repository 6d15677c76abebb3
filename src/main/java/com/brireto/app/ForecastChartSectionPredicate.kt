/*
 * A suspending test that is true only for values above zero.
 */
package com.brireto.app

internal class ForecastChartSectionPredicate : suspend (Int) -> Boolean {
    override suspend operator fun invoke(it: Int): Boolean = it > 0
}
