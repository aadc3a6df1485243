/*
 * Holds a logger and a ten-minute expiry constant, 1000 × 60 × 10 = 600000 milliseconds, beside an
 * empty entry point.
 */
package com.fendenor.ciba;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class Test {
    private static final Logger LOG = LogManager.getLogger(Test.class);
    private static final long EXPIRY_TIME_IN_MILLISECONDS = (1000L * 60 * 10);

    public Test() {
        super();
    }

    public static void main(String args[]) throws IOException {
    }
}
