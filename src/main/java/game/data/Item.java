/*
 * Parses one item record from tokenized text. The static firstId keeps the typeId of the first
 * parsed item whose kind is 0.
 */
package game.data;

import ralrarex.android.util.Tokenizer;

public final class Item {
    public static int firstId;
    public int typeId;
    public int value;
    public byte kind;
    public byte rarity;
    public byte tier;
    public byte weight;
    public byte stackSize;
    public String name;

    public Item() {
        this.name = "";
    }

    public static Item parse(final String text) {
        final Tokenizer tokenizer = new Tokenizer(text);
        final Item item = new Item();
        item.typeId = tokenizer.nextInt();
        item.name = tokenizer.next();
        item.value = tokenizer.nextInt();
        item.kind = (byte)tokenizer.nextByte();
        item.rarity = (byte)tokenizer.nextByte();
        item.tier = (byte)tokenizer.nextByte();
        item.weight = (byte)tokenizer.nextByte();
        item.stackSize = (byte)tokenizer.nextByte();
        // firstId starts at -1 in the static block and is set only once. Later items of kind 0
        // leave it unchanged.
        if (Item.firstId == -1 && item.kind == 0) {
            Item.firstId = item.typeId;
        }
        return item;
    }

    static {
        Item.firstId = -1;
    }
}
