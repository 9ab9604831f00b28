/*
 * Passes every constructor argument unchanged to SimpleEmojiItem and adds nothing of its own.
 */
package com.pelvidor.release;

import com.vl1.thientuyetmobilevn.emoji.thientuyet.category.SimpleEmojiItem;

public class EmojiItem extends SimpleEmojiItem {
    public EmojiItem(String name, String shortName, int type, int popup, long index, int[] iconPath) {
        super(name, shortName, type,popup,index,iconPath);
    }
}
