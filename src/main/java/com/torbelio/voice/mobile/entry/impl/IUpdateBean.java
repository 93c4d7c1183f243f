package com.torbelio.voice.mobile.entry.impl;

/**
 * An app or firmware update answer, as the update dialog reads it.
 */
public interface IUpdateBean {

    UpdateResult getResult();
}
