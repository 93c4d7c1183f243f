/*
 * Groups SDK constants in nested holder classes whose private constructors block instantiation;
 * sample rates sit under Audio.SampleRate.
 */
package com.solvifen.swiss.sdk;

/**
 * SDK constants.
 */
public final class SdkConfig {

    private SdkConfig() {
    }

    public static final class Audio {

        private Audio() {
        }

        /**
         * Sample rates in Hz.
         */
        public static final class SampleRate {
            public static final int RATE_44100 = 44100;

            private SampleRate() {
            }
        }
    }
}
