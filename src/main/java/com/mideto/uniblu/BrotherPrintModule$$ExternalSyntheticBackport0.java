/*
 * Declares an empty public final class with no fields or methods.
 */
package com.mideto.uniblu;

public final class BrotherPrintModule$$ExternalSyntheticBackport0 {
}
