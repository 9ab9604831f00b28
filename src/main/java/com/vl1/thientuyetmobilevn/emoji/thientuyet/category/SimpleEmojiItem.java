/*
 * Holds one emoji's values as public final fields set once in the constructor; iconPath keeps the
 * array the caller passed, so later changes to that array show through.
 */
package com.vl1.thientuyetmobilevn.emoji.thientuyet.category;

/**
 * One emoji of the engine's table. The index given to the constructor is the emoji's code.
 */
public class SimpleEmojiItem {
    public final String name;
    public final String shortName;
    public final int type;
    public final int popup;
    public final long emojiCode;
    public final int[] iconPath;

    public SimpleEmojiItem(String name, String shortName, int type, int popup, long index, int[] iconPath) {
        this.name = name;
        this.shortName = shortName;
        this.type = type;
        this.popup = popup;
        this.emojiCode = index;
        this.iconPath = iconPath;
    }
}
