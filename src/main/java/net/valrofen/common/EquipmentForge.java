/*
 * Constants only; interface fields are implicitly public static final, so none can change at run
 * time.
 */
package net.valrofen.common;

public interface EquipmentForge {

		int SEEK_CHARA = 0;
        int SEEK_EQUIP = 1;
    int mode = 0;
    int model = 1;
    int anim = 0;
    
    int chara = 1;
    
    int charaPoint = 0;
    int equipPoint = 48;
    
    boolean forge = false;
}
