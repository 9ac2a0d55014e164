package com.lanmetra.widgets;

/**
 * One entry of an ActionMenu: an id the listener switches on, a title and an icon (0 for none).
 * A checked item is drawn at full strength, an unchecked one dimmed.
 */
public class ActionMenuItem {
    private final int id;
    private int titleRes;
    private int iconRes;
    private boolean checked;

    public ActionMenuItem(int id, int titleRes, int iconRes) {
        this(id, titleRes, iconRes, false);
    }

    public ActionMenuItem(int id, int titleRes, int iconRes, boolean checked) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return titleRes;
    }

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getIcon() {
        return iconRes;
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
