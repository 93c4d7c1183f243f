package com.torbelio.tele;

import com.torbelio.voice.mobile.base.api.ApiApplication;

/** The app's base application without the product's start-up work, for the teleprompter tests. */
public class TeleTestApp extends ApiApplication {
}
