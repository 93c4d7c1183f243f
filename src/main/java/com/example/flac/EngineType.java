/*
 * The two speech-engine choices, google and ali.
 */
package com.example.flac;

public enum EngineType {
    google,
    ali
}
