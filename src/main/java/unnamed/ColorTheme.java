/*
 * A plain holder for one colour theme: an id, a position index, a display name and nine colour
 * ints, the kind other screens pass to setBackgroundColor and setColorFilter. The constructor sets
 * every value once and getters read them back, though the fields are also public and can be
 * changed.
 */
package unnamed;

public class ColorTheme {

    public int id;
    public int index;
    public String name;
    public int statusBarColor;
    public int toolbarColor;
    public int backgroundColor;
    public int accentColor;
    public int headerColor;
    public int bottomMenuColor;
    public int panelColor;
    public int titleColor;
    public int subtitleColor;

    /**
     * The arguments follow the field order. With eleven positional ints and one String, swapping
     * two colour arguments still compiles, so callers must keep this exact order.
     */
    public ColorTheme(int id, int index, String name, int statusBarColor, int toolbarColor, int backgroundColor, int accentColor,
                      int headerColor, int bottomMenuColor, int panelColor, int titleColor, int subtitleColor) {
        this.id = id;
        this.index = index;
        this.name = name;
        this.statusBarColor = statusBarColor;
        this.toolbarColor = toolbarColor;
        this.backgroundColor = backgroundColor;
        this.accentColor = accentColor;
        this.headerColor = headerColor;
        this.bottomMenuColor = bottomMenuColor;
        this.panelColor = panelColor;
        this.titleColor = titleColor;
        this.subtitleColor = subtitleColor;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public int getBottomMenuColor() {
        return bottomMenuColor;
    }

    public int getPanelColor() {
        return panelColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getSubtitleColor() {
        return subtitleColor;
    }
}
