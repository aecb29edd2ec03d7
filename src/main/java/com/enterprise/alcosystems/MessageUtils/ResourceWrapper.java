/*
 * Pairs an Android string resource id with a lookup that resolves the id against the Resources the
 * caller passes in.
 */
package com.enterprise.alcosystems.MessageUtils;

import android.content.res.Resources;

public class ResourceWrapper {

    private final int mKey;

    public ResourceWrapper(final int key) {
        mKey = key;
    }

    public int getKey() {
        return mKey;
    }

    public String getResourceValue(final Resources resources) {
        return resources.getString(mKey);
    }
}
