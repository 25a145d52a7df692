/*
 * Holds one player character's saved state and the rules that change it: stats, talents, skills,
 * inventory slots, equipment and per-map challenge progress. Inventory is an array of
 * InventoryItem slots that storeInInventory fills by stacking up to 99 and then taking an empty
 * slot. Equipment is tracked per model index (0 weapon, 1 armor, 2) in two matching arrays:
 * equipmentLocations holds the inventory slot index or -1, and equipments holds the Equipment
 * definition or CSTE.UNEQUIPED. Bonus stats from gear are summed into equipmentStats, scaled by
 * the enhancement stored in the meta of the first equipped slot.
 */
package net.valrofen.common;

import java.util.logging.Level;

import net.ce.Location;
import net.ce.Log;
import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;

public class Character extends GameActor implements FlooDSable{

    public int gems;

    /**
     * Compared with a jewel id in applyJewelsOnStat; a match adds 10 to the stat.
     */
    public short jewel;
    public short pvp;

    //knowledges
    public String guild = "";
    /**
     * Read as an index into talents by getTalent and toString, so it must stay below
     * talents.length.
     */
    public byte rank = 0;
    public byte talent = 0;
    public byte[] talents = {0};
    public byte speciality = 0;

    /**
     * skills and skillPts are parallel: skillPts[i] holds the points of skills[i], and every loop
     * here assumes both have the same length.
     */
    public byte[] skills = new byte[0];
    public byte[] skillPts = new byte[0];

    public byte[] equipmentLocations = {-1, -1, -1};
    @Ignore
    public Equipment[] equipments = {CSTE.UNEQUIPED, CSTE.UNEQUIPED, CSTE.UNEQUIPED};

    // contains usable items + equipments
    public InventoryItem[] inventories = new InventoryItem[]{
            new InventoryItem(),
            new InventoryItem(),
            new InventoryItem(),
            new InventoryItem(),
            new InventoryItem()
    };

    public byte sp = 1;
    public Location lastKnownLocation = new Location();// x/y of last known location
    public byte lastMap = 2;
    public byte lastSpawn = 1; // on which spawn point we are spawning to
    public volatile int xp;
    public volatile byte xpBoost; // EXP Bonus
    public volatile byte dropBoost; // Drop Rate bonus

    // challenge progress per map : one entry per challenge, 100 once the challenge has been done
    public byte[][] challenges = new byte[][]{
            new byte[0],
            new byte[0],
            {0, 0},
            {0},
            {0, 0, 0, 0, 0},
            new byte[0],
            new byte[0],
            {0},
            {0},
            {0, 0},
            new byte[0],
            {0, 0, 0},
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0],
            {0, 0},
            new byte[0],
            {0},
            new byte[0],
            {0},
            new byte[0],
            new byte[0],
            {0},
            new byte[0],
            new byte[0]


    };

    @Ignore
    public final GameActor equipmentStats = new GameActor();

    public Character() {
    }

    public Character(float mental, float speed, float health, short model, short skin, byte lvl) {
        super(health, mental, speed, model, skin, lvl);
    }

    /**
     * Adds 10 to the base stat, then 10% of that per level: stat 10 at lvl 5 gives h = 20 and 20 +
     * 2 * 5 = 30.
     */
    public float getStat(float stat) {
        float h = stat + 10;
        float r = h + h / 10 * lvl;
        return r;
    }

    /**
     * Appends tid by copying into an array one longer; returns false and leaves talents unchanged
     * if tid is already learned. Example: {0} learning 3 becomes {0, 3}.
     */
    public boolean learnTalent(byte tid) {
        boolean z;
        byte[] t = new byte[talents.length + 1];
        for (int i = 0; i < talents.length; i++) {
            if (talents[i] == tid) {
                z = false;
                return z;
            } else {
                t[i] = talents[i];
            }
        }
        t[talents.length] = tid;
        talents = t;
        z = true;
        return z;
    }

    /**
     * Example: health 10 at lvl 3 gives (10 + 5) * 10 + 3 * 5 = 165.
     */
    public short getHP() {
        return (short) ((health + 5) * 10 + lvl * 5);
    }

    /**
     * Adds increment to a slot's count, capped at 99, and returns what did not fit. With
     * allowPartial, 95 + 10 fills the slot to 99 and returns 6; without it, an overflowing add
     * leaves the slot untouched and returns the full increment. A fitting add returns 0.
     */
    private byte stackContent(byte idx, byte increment, boolean allowPartial) {
        int total = this.inventories[idx].itemCount + increment;
        if (total > 99) {
            if (allowPartial) {
                this.inventories[idx].itemCount = 99;
                increment = (byte) (total - 99);
            }
        } else {
            this.inventories[idx].itemCount = (byte) total;
            increment = 0;
        }
        return increment;
    }

    /**
     * XP needed for the next level is (lvl + 2) cubed, so 27 at level 1.
     */
    public int nextlvl() {
        return (int) (Math.pow(lvl + 2, 3));
    }

    /**
     * Returns the points spent in skill id, or -1 if the skill is not in skills.
     */
    public byte getSkillPts(int id) {
        byte b;
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == id) {
                b = skillPts[i];
                return b;
            }
        }
        b = -1;
        return b;
    }

    /**
     * Total points across all skills, accumulated in a byte; resetSkillPts refunds this sum to sp.
     */
    public byte getSkillPts() {
        byte tot = 0;
        for (int i = 0; i < skills.length; i++) {
            tot = (byte) (skillPts[i] + tot);
        }
        return (byte) tot;
    }

    /**
     * True only while no slot was added (five slots), no skills are learned and the base stats are
     * still within the starting limits.
     */
    public boolean isNoob() {
        return inventories.length == 5 && skills.length == 0 && skillPts.length == 0
                && (speed + mental + health) <= 70 &&
                speed <= 60 && mental <= 20 && health <= 20;
    }

    public Equipment getEquipped(short model) {
        return equipments[model];
    }

    /**
     * Looks up id only to find its model, then returns whatever is equipped for that model, which
     * may be a different item than id.
     */
    public Equipment getEquipment(short id) {
        Equipment e = Equipment.allEquipments.get(id);
        return equipments[e.model];
    }

    /**
     * Clears both the definition and the slot index for the item's model; equipmentStats is not
     * changed here.
     */
    public Equipment unequip(short id) {
        Equipment e = Equipment.allEquipments.get(id);
        equipments[e.model] = CSTE.UNEQUIPED;
        equipmentLocations[e.model] = -1;
        return e;
    }

    /**
     * Sets only the definition; the slot index is recorded separately through
     * setEquipmentLocation.
     */
    public Equipment equip(short id) {
        Equipment e = Equipment.allEquipments.get(id);
        equipments[e.model] = e;
        return e;
    }


    public boolean isEquipped(byte slotIdx, byte model) {
        return equipmentLocations[model] == slotIdx && equipments[model].isNotNone();
    }

    /**
     * Only items of type 3 can be equipped, so any other type counts as not equipped.
     */
    public boolean isNotEquipped(InventoryItem item, byte slotIdx) {
        boolean z = true;
        if (item.itemType == 3) {
            byte model = (byte) Equipment.getModel(item.itemId);
            if (isEquipped( slotIdx, model)) {
                z = false;
            }
        }

        return z;
    }


    /**
     * Rebuilds equipmentStats from zero over all three model entries. Each stat adds its base plus
     * the enhancement percentage: health 20 with meta 10 adds 20 + 20 * 0.1 = 22.
     */
    public void computeEquipmentsStats() {
    	equipmentStats.clearStats();
        for (Equipment equip : equipments) {
            float enh = getEquipmentEnhancement() / 100f;
            equipmentStats.health += equip.health + (equip.health * enh);
            equipmentStats.mental += equip.mental + (equip.mental * enh);
            equipmentStats.speed += equip.speed + (equip.speed * enh);
        }
    }

    /**
     * Subtracts the same amount addStatForEquipment added, but only if getEquipmentEnhancement
     * still returns the value it had then; otherwise the totals drift and computeEquipmentsStats
     * is needed to rebuild them.
     */
    public void removeStatForEquipment(Equipment e) {
        float enh = getEquipmentEnhancement() / 100f;
        equipmentStats.health -= e.health + (e.health * enh);
        equipmentStats.mental -= e.mental + (e.mental * enh);
        equipmentStats.speed -= e.speed + (e.speed * enh);
    }

    public void addStatForEquipment(Equipment e) {
    	float enh = (float) getEquipmentEnhancement() / 100f;
        equipmentStats.health += e.health + (e.health * enh);
        equipmentStats.mental += e.mental + (e.mental * enh);
        equipmentStats.speed += e.speed + (e.speed * enh);
    }

    public void setEquipmentLocation(short model, byte slotId) {
        equipmentLocations[model] = slotId;
    }

    public byte getEquipmentSlotIdx(short model) {
        return equipmentLocations[model];
    }


    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder("\n--------\n");
        sb.append("guild :").append(guild);
        sb.append("\nstats ");
        sb.append("health=").append(getStat(health));
        sb.append(" mental=").append(getStat(mental));
        sb.append("  speed=").append(getStat(speed));
        sb.append("\nlvl:").append(lvl).append("\n");
        sb.append("xp:").append(xp).append("/").append(nextlvl()).append("\n");
        sb.append("divinity:").append(speciality).append("\n");
        sb.append("talents:");

        for (int i = 0; i < talents.length; i++) {
        	// The selected talent index is shown in brackets.
        	if (i==talent)
        		sb.append("[").append(talents[i]).append("] ");
        	else
        		sb.append(talents[i]).append(" ");
        }

        sb.append("\n");
        sb.append("model:").append(model).append("\n");
        sb.append("skin:").append(skin).append("\n");
        sb.append("sp:").append(sp).append("\n");
        sb.append("gem:").append(gems).append("\n");
        sb.append("pvp:").append(pvp).append("\n");
        sb.append("lastMap:").append(lastMap).append("\n");
        sb.append("skills:");
        for (int i = 0; i < skills.length; i++) {
            sb.append(" id=").append(skills[i]).append("^").append(skillPts[i]);
        }


        sb.append("\nequipment:");

        sb.append(" weapon=");
        // Only weapon and armor slots are listed; model 2 is not printed, and the jewel field
        // follows instead.
        if (equipmentLocations[0] == -1) {
            sb.append("<none> ");
        } else {
            int slot = getEquipmentSlotIdx((short) 0);
            sb.append(inventories[slot].itemId).append(" @slot ").append(slot);
        }
        sb.append(" armor=");
        if (equipmentLocations[1] == -1) {
            sb.append("<none> ");
        } else {
            int slot = getEquipmentSlotIdx((short) 1);
            sb.append(inventories[slot].itemId).append(" @slot ").append(getEquipmentSlotIdx((short) 1));
        }
        sb.append(" jewel=").append(jewel);
        sb.append("\ninventories:");

        dumpInventory(sb);
        return sb.toString();
    }

    public void dumpInventory(StringBuilder sb) {
        for (int j = 0; j < inventories.length; j++) {
            sb.append("\n@").append(j).append(" id:").append(inventories[j].itemId).append(" type:").append(inventories[j].itemType).append(" count:").append(inventories[j].itemCount).append(" meta:").append(inventories[j].meta);
        }
    }

    /**
     * Restores the equipments entries for models 0 and 1 from the stored slot indexes. A slot is
     * skipped unless it holds a type 3 item with a known definition, and the entry written is
     * chosen by the definition's model, not by the loop index. Entries whose location is -1 are
     * left as they are.
     */
    public void setEquipmentsFromLocations() {
        for (int i = 0; i < 2; i++) {
            byte slotIdx = equipmentLocations[i];
            if (slotIdx != -1) {
                short itemId = inventories[slotIdx].itemId;
                if (inventories[slotIdx].itemType == 3 && Equipment.allEquipments.get(itemId) != null) {
                    short model = Equipment.getModel(itemId);
                    equipments[model] = Equipment.getEquipment(itemId);
                }
            }
        }
    }

    /**
     * Empties every slot in place; the slot objects and the slot count stay.
     */
    public void clearInventories() {
        for (int j = 0; j < inventories.length; j++) {
            inventories[j].itemCount = 0;
            inventories[j].itemId = 0;
            inventories[j].itemType = 0;
            inventories[j].meta = 0;
        }
    }

    public InventoryItem getItem(byte slotIdx) {
        return inventories[slotIdx];
    }

    /**
     * When the count reaches zero or below, id and type are cleared but meta is kept.
     */
    public void removeFromInventory(byte slotIdx, byte quty) {
        inventories[slotIdx].itemCount -= quty;
        if (inventories[slotIdx].itemCount <= 0) {
            inventories[slotIdx].itemId = 0;
            inventories[slotIdx].itemType = 0;
        }
    }

    /**
     * Counts skill ids greater than zero.
     */
    public byte getDistinctSkillCount() {
        byte ret = 0;
        for (byte i = 0; i < skills.length; i++) {
            if (skills[i] > 0) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Scales xp down by 10% per level of difference, never below 0: mob lvl 10 against character
     * lvl 5 gives k = 0.5, so 100 becomes 50; ten or more levels apart gives 0.
     */
    public int getXP(byte mobLvl, int xp) {
        double k = Math.max(0.0, 1 - (0.1 * Math.abs(mobLvl - lvl)));
        return (int) (xp * k);
    }

    /**
     * Returns the meta of the slot for the first model in order 0, 1, 2 that has a location, or 0
     * when nothing is equipped; with a weapon equipped this is the weapon's value, applied to
     * every piece.
     */
    public short getEquipmentEnhancement() {
        short s;
        for (byte i = 0; i < equipmentLocations.length; i++) {
            if (equipmentLocations[i] != -1) {
                s = inventories[equipmentLocations[i]].meta;
                return s;
            }
        }
        s = 0;
        return s;
    }

    /**
     * Adds pts to that same first equipped slot's meta, stores it back as a byte and returns the
     * new value; returns 0 and changes nothing when nothing is equipped.
     */
    public byte getEquipmentEnhancement(short pts) {
        byte b;
        for (byte i = 0; i < equipmentLocations.length; i++) {
            if (equipmentLocations[i] != -1) {
                b = (byte) (inventories[equipmentLocations[i]].meta + pts);
                inventories[equipmentLocations[i]].meta = b;
                return b;
            }
        }
        b = 0;
        return b;
    }

    public byte getWeaponSlot() {
        return equipmentLocations[0];
    }

    public byte getEhancementAtSlot(byte slotIdx) {
        return inventories[slotIdx].meta;
    }

    /**
     * Needs a slot whose id, type and count all match exactly; a larger stack does not qualify.
     * The matched slot is emptied first, so it counts as free and the single targetId item stored
     * next always has a place.
     */
    public boolean autoCraft(byte itemId, byte type, byte quty, byte targetId) {
        boolean z =true;
        InventoryItem[] inventory = this.inventories;
        byte i = 0;
        while (i < inventory.length) {
            if (inventory[i].itemId == itemId && inventory[i].itemType == type && inventory[i].itemCount == quty) {
                inventory[i].itemId = 0;
                inventory[i].itemType = 0;
                inventory[i].itemCount = 0;
                this.storeInInventory(type, (short) targetId, (byte) 1, (byte) 0, true);

                return z;
            } else {
                i = (byte) (i + 1);
            }
        }
        z = false;
        return z;

    }


    /**
     * Stackable items (any type but 3) are first merged into every slot with the same id and type,
     * in order, until nothing is left. Whatever remains goes whole into one empty slot (count 0),
     * the last one found. Example: a slot with 95 of the item and storing 10 with allowPartial
     * fills it to 99 and puts 6 in an empty slot. Returns 0 when all was placed, else the count
     * that did not fit.
     */
    public byte storeInInventory(final byte type, final short itemId, byte num, final byte meta, final boolean allowPartial) {
        byte availableIdx = -1;
        for (byte i = 0; i < inventories.length; i++) {
            if (inventories[i].itemId == itemId && inventories[i].itemType == type && type != 3) {
                num = stackContent(i, num, allowPartial);
                if (num == 0) {
                    return 0;
                }
            } else {
                if (inventories[i].itemCount == 0) {
                    availableIdx = i;
                }
            }
        }
        if (availableIdx != -1) {
            inventories[availableIdx].itemId = itemId;
            inventories[availableIdx].itemType = type;
            // A num of 0 still places one item.
            inventories[availableIdx].itemCount = num == 0 ? (byte) 1 : num;
            inventories[availableIdx].meta = meta;
            Log.log("Storing in inventory empty slot :" + availableIdx, Level.INFO);
            num = 0;
        } else {
            Log.log("Not enough place inventory : " + num + " occurences left", Level.INFO);
        }
        return num;
    }

    public void resetSkillPts() {
        this.sp += getSkillPts();
        this.skillPts = new byte[0];
        this.skills = new byte[0];
    }

    /**
     * The new slot goes in at index 0, so every existing slot index moves up by one. The weapon,
     * armor and model 2 locations are shifted to match.
     */
    public void addSlot() {
        InventoryItem[] cop = new InventoryItem[inventories.length + 1];
        System.arraycopy(inventories, 0, cop, 1, inventories.length);
        cop[0] = new InventoryItem();
        inventories = cop;
        // Only real locations are shifted; -1 keeps meaning unequipped.
        if (equipmentLocations[0] != -1) {
            equipmentLocations[0]++;
        }
        if (equipmentLocations[1] != -1) {
            equipmentLocations[1]++;
        }
        if (equipmentLocations[2] != -1) {
            equipmentLocations[2]++;
        }
    }

    public Equipment getWeapon() {
        return equipments[0];
    }

    /**
     * Returns the index of the first challenge below 100 on the map, or -1 if the map index is
     * past the table, the map has none, or all are done. Example: {100, 100, 0, 0, 0} gives 2.
     */
    public byte getCurrentChallenge4Game(short map) {
        Log.log("Looking for challenge on map " + map, Level.INFO);
        if (map < challenges.length) {
            for (byte b = 0; b < challenges[map].length; b++) {
                if (challenges[map][b] < 100) {
                    return b;
                }
            }
        }
        return -1;
    }

    /**
     * Marks the first unfinished challenge on the map as done and returns the next index, or -1
     * when it was the last or none were left. Unlike getCurrentChallenge4Game the map index is not
     * checked, so it must be below challenges.length. Example: map 2 {0, 0} returns 1, then -1.
     */
    public byte nextChallenge(short map) {
        byte b = -1;
        byte i = 0;
        while (i < challenges[map].length) {
            if (challenges[map][i] < 100) {
                challenges[map][i] = (byte) 100;
                if (i < challenges[map].length - 1) {
                    b = (byte) (i + 1);
                    break;
                }
                break;
            }
            i = (byte) (i + 1);
        }
        return b;
    }

    public float applyJewelsOnStat(short jewelId, float stat) {
        if (this.jewel == jewelId) {
            return applyRing10(stat);
        }
        return stat;
    }

    public float applyRing10(float stat) {
        return (float) (10 + stat);
    }

    /**
     * A slot counts as free here when its type is 0, whereas storeInInventory looks at the count.
     */
    public boolean atLeastOneFreeSlot() {
        boolean z;
        for (int i = 0; i < this.inventories.length; i++) {
            if (this.inventories[i].itemType == (byte) 0) {
                z = true;
                return z;
            }
        }
        z = false;
        return z;
    }

    /**
     * Sums counts over every slot of type 1 with this id, so stacks split across slots add up.
     */
    public short countItem(short itemId) {
        short c = (short) 0;
        for (int i = 0; i < this.inventories.length; i++) {
            if (this.inventories[i].itemType == 1 && this.inventories[i].itemId == itemId) {
                c = (short) (this.inventories[i].itemCount + c);
            }
        }
        return c;
    }

    public byte getTalent() {
        return talents[talent];
    }

}
