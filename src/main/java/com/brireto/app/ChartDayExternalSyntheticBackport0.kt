/*
 * Declares an empty final class with no fields or methods.
 */
package com.brireto.app

public final class `ChartDay$$ExternalSyntheticBackport0` {
}
