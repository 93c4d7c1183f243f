/*
 * Holds crash error codes as integer compile-time constants, grouped in inner classes, and read
 * as, for example, ErrorCodesGroup120.secondCode. Being constant expressions, they can be static
 * members of non-static inner classes and serve as switch case labels.
 */
package com.torbelio.common.crash;

public class CrashErrorCodes {

    public class ErrorCodesGroup100 {
        public static final int firstCode = 100701;
    }
    public class ErrorCodesGroup100600 {
        public static final int firstCode = 100601;
        public static final int secondCode = 100603;
    }
    public class ErrorCodesGroup120 {
        public static final int firstCode = 120101;
        public static final int secondCode = 120102;
        public static final int thirdCode = 120103;
    }

    public class ErrorCodesGroup190 {
        public static final int firstCode = 190101;
        public static final int secondCode = 190102;
    }
}
