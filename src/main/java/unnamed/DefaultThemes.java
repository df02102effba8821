/*
 * Returns the first entry of AppUtils.getThemes(); if that list is empty, get(0) throws.
 */
package unnamed;

public class DefaultThemes {

    public static ColorTheme getDefault() {
        return AppUtils.getThemes().get(0);
    }
}
