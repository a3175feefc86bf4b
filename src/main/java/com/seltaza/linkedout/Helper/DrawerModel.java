package com.seltaza.linkedout.Helper;

/**
 * One drawer menu row: a drawable resource id and its label.
 */
public class DrawerModel {
    public int icon;
    public String name;

    public DrawerModel(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
