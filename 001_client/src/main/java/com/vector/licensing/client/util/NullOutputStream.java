/*
 * An output stream that discards every byte written to it.
 */
package com.vector.licensing.client.util;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
        // discard it
    }
}
