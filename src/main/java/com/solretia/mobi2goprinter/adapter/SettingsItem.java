package com.solretia.mobi2goprinter.adapter;

/**
 * One settings or menu row. The icon id doubles as the row's identity, since clicks are
 * dispatched by it; it is mutable so the mute row can swap its icon and title in place.
 */
public class SettingsItem {
    private int iconId;
    private String title;
    private String subTitle;

    public SettingsItem(int iconId, String title) {
        this.iconId = iconId;
        this.title = title;
    }

    public SettingsItem(int iconId, String title, String subTitle) {
        this.iconId = iconId;
        this.title = title;
        this.subTitle = subTitle;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * May hold HTML markup, which SettingsAdapter renders.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null for menu rows built without one.
     */
    public String getSubTitle() {
        return subTitle;
    }
}
