/*
 * Plain serializable record of a game listing; the constructor widens its byte arguments into the
 * short id and registered fields.
 */
package net.ce;

import net.britenix.floods.FlooDSable;

public class GameInfo implements FlooDSable {

	public short id;
	public byte i18nMap;
	public byte i18nType;
	public short registered;
	public byte numPlayer;
	
	public GameInfo(){};
	
	public GameInfo(byte gameID,byte mapName,byte typeID,byte w,byte numBots){
		id=gameID;
		i18nMap=mapName;
		i18nType=typeID;
		registered=w;
		numPlayer=numBots;
	}
}
