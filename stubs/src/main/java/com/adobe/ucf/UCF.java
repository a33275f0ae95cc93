/*
 * Stand-in for the outside signing library's UCF helper, which no registry serves:
 * reads a stream to the end as UTF-8 text.
 */
package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UCF {
    public static String stringFromInputStream(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
}
