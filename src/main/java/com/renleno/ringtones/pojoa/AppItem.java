/*
 * Plain row holder that AppDaoImpl fills field by field through its package-private fields; only
 * name, packageName and icon have accessors.
 */
package com.renleno.ringtones.pojoa;

/**
 * One row of the pojoa table: a recommended app. Fields map to columns of the same name, except
 * packageName ("pac") and description ("dec"). An id of 0 is bound as NULL on insert.
 */
public class AppItem {

    /**
     * Keeps 0 on a new item until a read through loadAll or getAllLive fills in the stored id.
     */
    int id;

    String name;

    String packageName;

    String uri;

    String icon;

    String description;

    String background;

    long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
