package com.ibm.jsse2;

import java.nio.ByteBuffer;

/*
 * Describes the data of one extension as text, or the error that parsing it gave.
 */
interface ErrorStringifier {
    /**
     * Returns text rather than throwing, so data that fails to parse can still be shown.
     */
    String toString(ByteBuffer buffer);
}
