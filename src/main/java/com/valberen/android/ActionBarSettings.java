/*
 * Setter contract for an action bar title's font file and size.
 */
package com.valberen.android;

public interface ActionBarSettings {
    void setActionBarTitleFontFromAssets(String filePath);

    void setActionBarTitleFontSize(float size);
}
