/*
 * Mutable record for one ringtone. RingtoneDaoImpl copies each field to and from a column of the
 * pojor table. The list adapter and the fragment read the name, the duration and the playing flag
 * to draw and drive each row.
 */
package com.renleno.ringtones.pojor;

public class Ringtone {

    /**
     * Row key. The default of 0 is sent to the insert as NULL instead of 0, which leaves the key
     * to the database.
     */
    int id;

    String name;

    // stored in the "dec" column
    String description;

    String uri;

    /**
     * The fragment sets this while a preview plays, and the adapter reads it to choose the play or
     * pause icon. It is also saved to and loaded from the playing column as 1 or 0.
     */
    boolean playing;

    String icon;

    String background;

    String type;

    /**
     * Milliseconds, as the adapter divides it by 60000 and 1000 to show minutes and seconds.
     */
    long duration;

    long size;

    /**
     * Like playing, this is stored as 1 or 0 and read back as true for any nonzero value.
     */
    boolean custom;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
