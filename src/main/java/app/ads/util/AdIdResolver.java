/*
 * Lazily created singleton that every ad id passes through; resolve ignores the Context and
 * returns its input.
 */
package app.ads.util;

import android.content.Context;

/**
 * The step every configured ad id passes through before use. Ids are plain: it decodes nothing.
 */
public class AdIdResolver {
    /**
     * Public and assignable, so other code may replace it or set it to null; getInstance then
     * builds a new one.
     */
    public static AdIdResolver instance;

    public static AdIdResolver getInstance() {
        if (instance == null) {
            instance = new AdIdResolver();
        }
        return instance;
    }

    /**
     * Returns id unchanged.
     */
    public String resolve(Context mContext, String id) {
        return id;
    }
}
