package com.torbelio.voice.mobile.widget;

import com.torbelio.voice.mobile.base.api.ApiApplication;

/** The app's base application without the product's start-up work, for the widget tests. */
public class WidgetsTestApp extends ApiApplication {
}
