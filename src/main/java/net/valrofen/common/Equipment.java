/*
 * Defines equipment pieces and a static table of all definitions indexed by id, filled from a text
 * config by loadAllFromCfgFile. The static helpers look up by id in that table, so they need it
 * loaded first. The description methods build their text in one shared static builder and return a
 * new String from it.
 */
package net.valrofen.common;

import java.io.IOException;
import java.io.InputStream;

import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;
import net.britenix.util.FileLineReader;
import net.britenix.util.struct.DynamicArray;

public class Equipment extends GameActor implements FlooDSable {

    @Ignore
    public static final StringBuilder infoTextBuilder = new StringBuilder();
    @Ignore
    public static final DynamicArray<Equipment> allEquipments = new DynamicArray<Equipment>(12) {
        @Override
        protected Equipment[] createArray(int size) {
            return new Equipment[size];
        }
    };

    public byte clazz;
    public short id;

    public Equipment() {
        this.model = 0;// weapon
    }

    /**
     * isNone and isNotNone test this id against -1.
     */
    public Equipment(short id) {
        this.id = id;
    }

    public Equipment(byte clazz, float health, float mental, float speed, byte lvl, short model, short skin) {
        super(health, mental, speed);
        this.lvl = lvl;
        this.clazz = clazz;
        this.model = model;
        this.skin = skin;
    }

    /**
     * Each non-blank line not starting with # holds at least nine fields separated by single
     * spaces: id, class, health, mental, speed, an unread field, level, model, skin. Example: "12
     * 0 30 0 5 0 3 0 1" gives id 12, class 0, health 30, speed 5, level 3, model 0, skin 1. A
     * later line with the same id replaces the earlier entry. Any parse error stops loading and is
     * rethrown as an IOException; entries read before it stay in the table.
     */
    public static void loadAllFromCfgFile(InputStream is)
            throws IOException {
        try {
            new FileLineReader() {
                @Override
                public void doOnReadLine(String line) throws Exception {
                    String s = line.trim();
                    if (s.length() > 0 && !s.startsWith("#")) {
                        String[] values = s.split(" ");
                        short id = Short.parseShort(values[0]);
                        byte clazz = Byte.parseByte(values[1]);
                        short health = Short.parseShort(values[2]);
                        short mental = Short.parseShort(values[3]);
                        short speed = Short.parseShort(values[4]);
                        byte level = Byte.parseByte(values[6]);
                        short model = Short.parseShort(values[7]);
                        short skin = Short.parseShort(values[8]);

                        Equipment equipment = new Equipment(clazz, health, mental, speed, level, model, skin);
                        equipment.id = id;
                        allEquipments.set(id, equipment);
                    }
                }
            }.parse(is);
        } catch (Exception e) {
            throw new IOException("Unable to load equipment stats file" + e);
        }
    }

	public static boolean isWeapon(short id) {
	    return allEquipments.get(id).model == 0;
	}

    public static short getModel(short id) {
        return allEquipments.get(id).model;
    }

    public static Equipment getEquipment(short id) {
        return allEquipments.get(id);
    }

    public static short getSkin(short id) {
        return allEquipments.get(id).skin;
    }

    public static short getClazz(short contentId) {
        return allEquipments.get(contentId).clazz;
    }

    /**
     * Matches when the piece's class equals clazz or is 2, which fits every class.
     */
    public static boolean isEquippable(short contentId, short clazz) {
        Equipment e;
        return (e = allEquipments.get(contentId)).clazz == clazz || e.clazz == 2;
    }

    public boolean isNone() {
        return this.id == -1;
    }

    public boolean isNotNone() {
        return this.id != -1;
    }

    /**
     * Produces e.g. "Sword Lv3 30-0-5 +10%" for label "Sword" and meta 10; the percentage is added
     * only for model 0.
     */
    public String getFullDesc(String label, short meta) {
        infoTextBuilder.delete(0, infoTextBuilder.length());
        infoTextBuilder.append(label);
        infoTextBuilder.append(" Lv").append(lvl);
        infoTextBuilder.append(" ").append((short) health).append("-").append((short) mental);
        infoTextBuilder.append("-").append((short) speed);
        if (model == 0) {
            infoTextBuilder.append(" +").append(meta).append("%");
        }
        return infoTextBuilder.toString();
    }

    public String getShortDesc(String label) {
        infoTextBuilder.delete(0, infoTextBuilder.length());
        infoTextBuilder.append(label);
        infoTextBuilder.append(" Lv").append(lvl);
        infoTextBuilder.append("");
        return infoTextBuilder.toString();
    }

    public String getExtendedInfo(short meta) {
        infoTextBuilder.delete(0, infoTextBuilder.length());
        infoTextBuilder.append((short) health).append("-").append((short) mental);
        infoTextBuilder.append("-").append((short) speed);
        if (model == 0) {
            infoTextBuilder.append(" +").append(meta).append("%");
        }
        return infoTextBuilder.toString();
    }
}
