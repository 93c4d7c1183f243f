package com.torbelio.wifi.jangod.lib.tag;

import android.content.Context;

import com.torbelio.voice.mobile.base.api.ApiApplication;

import net.asfun.jangod.lib.Tag;

import java.util.Map;

/**
 * {% resStr name %}: the app's string resource of that name, in the current locale.
 */
public class ResStrTag implements Tag {

    @Override
    public String getName() {
        return "resStr";
    }

    @Override
    public String interpret(String args, Map<String, Object> context) {
        Context ctx = ApiApplication.getApplication();
        // getString throws Resources.NotFoundException for a name the app doesn't have.
        return ctx.getString(ctx.getResources().getIdentifier(unquote(args), "string", ctx.getPackageName()));
    }

    /** The name may be written bare or in single or double quotes. */
    static String unquote(String args) {
        if (args.length() > 1 && (args.charAt(0) == '"' || args.charAt(0) == '\'')
                && args.charAt(args.length() - 1) == args.charAt(0)) {
            return args.substring(1, args.length() - 1);
        }
        return args;
    }
}
