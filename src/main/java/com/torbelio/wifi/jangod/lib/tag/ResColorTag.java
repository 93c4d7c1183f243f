/*
 * Template tag that looks up a colour resource by name, written bare or quoted, and prints its RGB
 * as a CSS hex colour.
 */
package com.torbelio.wifi.jangod.lib.tag;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.torbelio.voice.mobile.base.api.ApiApplication;

import net.asfun.jangod.lib.Tag;

import java.util.Locale;
import java.util.Map;

/**
 * {% resColor name %}: the app's colour resource of that name as CSS #RRGGBB (alpha dropped).
 */
public class ResColorTag implements Tag {

    @Override
    public String getName() {
        return "resColor";
    }

    @Override
    public String interpret(String args, Map<String, Object> context) {
        Context ctx = ApiApplication.getApplication();
        // An unknown name gives identifier 0, for which getColor throws
        // Resources.NotFoundException.
        int color = ContextCompat.getColor(ctx,
                ctx.getResources().getIdentifier(ResStrTag.unquote(args), "color", ctx.getPackageName()));
        // Masking drops alpha: 0x803366CC becomes #3366CC.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
