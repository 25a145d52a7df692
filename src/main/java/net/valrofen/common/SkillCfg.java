/*
 * Loads per-skill settings from a line-based config stream into static arrays that the rest of the
 * program reads. loadAllFromCfgFile feeds each line to a FileLineReader callback. Lines starting
 * with "@" set the grid size, lines starting with "$" fill whole flag or cooldown arrays by
 * prefix, and any other non-blank line not starting with "#" becomes the next skill row. Rows are
 * numbered in load order through a shared counter, so the order of data lines in the file fixes
 * each skill's index.
 */
package net.valrofen.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import net.britenix.util.FileLineReader;

public class SkillCfg {
	

	public static byte onlySelfTarget[];//use only self 
	public static byte selfTargetIfNone[];//use only other if self hp at max
	public static byte noSelfTargetAllowed[];//you cannot target yourself
	public static byte noMobTargetAllowed[];//cannot cast from an equiped mob
	public static boolean noPartyTargetAllowed[];

	/**
	 * Holds the index of the last row read, not the count: after three rows it is 2.
	 */
	public static byte numOfSkills;
	public static byte gridW;
	public static byte gridH;
	public static float skillCoolDown[];//in seconds
	public static float skillCoolDownAlt[]; //*0.9f
	/**
	 * Fixed at 30 entries, so a 31st data row throws an index exception, which the loader rethrows
	 * as IOException.
	 */
	public static short[] buffDurations= new short[30];// base duration in seconds
	public static DistRule[] distCheckers=new DistRule[30];
	public static byte gridX[]=new byte[30];
	public static byte gridY[]=new byte[30];
	
	/**
	 * Points at the same array as skillCoolDown once cooldowns load, so writes through either name
	 * are seen by both.
	 */
	public static float curCoolDown[];//in seconds
	
	/**
	 * Pet id 1 selects the 10% shorter table; any other id, including 0, gets the base cooldowns.
	 */
	public static float[] getAlteredCoolDown(byte petID){
		return petID==1 ? skillCoolDownAlt : skillCoolDown;
	}
	public static void loadAllFromCfgFile(InputStream fr) throws IOException{
		// An AtomicInteger is used because the anonymous reader cannot assign a captured local;
		// each data row takes the next index.
		final AtomicInteger cpt=new AtomicInteger(0);
		try{
			FileLineReader flr=new FileLineReader(){
				public void doOnReadLine(String line) throws Exception {
					line=line.trim();					
					if(line.startsWith("@")){
						// Reads the single characters at positions 1 and 3, so "@5x4" gives a 5 by
						// 4 grid and sizes above 9 cannot be written.
						gridW = Byte.parseByte(line.substring(1, 2));
						gridH = Byte.parseByte(line.substring(3, 4));
					}else if(line.startsWith("$")){
						// Prefixes are tried in turn and the first match wins; a "$" line matching
						// none of them is ignored.
						Object o=parseDataByte("$onlySelf",line) ;
						if(o!=null) onlySelfTarget=(byte[])o;
						else{
							o=parseDataByte("$selfIfNone",line) ;
							if(o!=null) selfTargetIfNone=(byte[])o;
							else{
								o=parseDataByte("$noSelf",line) ;
								if(o!=null) noSelfTargetAllowed=(byte[])o;
								else{
									o=parseDataByte("$noMob",line) ;
									if(o!=null) noMobTargetAllowed=(byte[])o;
									else{
										o=parseDataBool("$noParty",line) ;
										if(o!=null) noPartyTargetAllowed=(boolean[])o;
										else{
											o=parseDataFloat("$cooldown",line) ;
											if(o!=null) {
												skillCoolDown=(float[])o;//in seconds
												skillCoolDownAlt=new float[skillCoolDown.length];
												for(int i=0 ; i < skillCoolDown.length ; i++){
													skillCoolDownAlt[i]= skillCoolDown[i]*0.9f;
												}
												curCoolDown=skillCoolDown;
											}
										}
									}
								}
							}
						}
					}else if(line.length()>0 && !line.startsWith("#")){
						int i=cpt.getAndIncrement();
						// A row has four space-separated fields: distance rule, buff duration in
						// seconds, grid x and grid y. For example, "1 30 2 0" gives LVL_PROP, 30,
						// column 2 and row 0.
						String tab[] = line.split(" ");
						byte checkerIdx = Byte.parseByte(tab[0]);
						short duration= Short.parseShort(tab[1]);
						gridX[i] = Byte.parseByte(tab[2]);
						gridY[i] = Byte.parseByte(tab[3]);
						numOfSkills=(byte)i;
						buffDurations[i]=duration;
						// Only 1 selects LVL_PROP; any other value falls back to DEFAULT.
						switch (checkerIdx) {
						case 1:
							distCheckers[i]=DistRule.LVL_PROP;
							break;
						default:
							distCheckers[i]=DistRule.DEFAULT;
							break;
						}
					}
				}
				private float[] parseDataFloat(String prefix,String line ){
					float[] ret=null;
					if(line.startsWith(prefix)){
						// Skips the prefix plus one separator character, then splits on commas:
						// "$noMob 0,1,1" yields {0,1,1}.
						String[] s= line.substring(prefix.length()+1, line.length()).split(",");
						ret= new float[s.length];
						for(int i=0;i<s.length;i++){
							ret[i]=Float.parseFloat(  s[i] );
						}
					}
					return ret;
				}
				private boolean[] parseDataBool(String prefix,String line ){
					boolean[] ret=null;
					if(line.startsWith(prefix)){
						String[] s= line.substring(prefix.length()+1, line.length()).split(",");
						ret= new boolean[s.length];
						for(int i=0;i<s.length;i++){
							// Boolean.parseBoolean gives true only for "true" in any case; every
							// other token becomes false.
							ret[i]=Boolean.parseBoolean(s[i]);
						}
					}
					return ret;
				}
				private byte[] parseDataByte(String prefix,String line ){
					byte[] ret=null;
					if(line.startsWith(prefix)){
						String[] s= line.substring(prefix.length()+1, line.length()).split(",");
						ret= new byte[s.length];
						for(int i=0;i<s.length;i++){
							ret[i]=Byte.parseByte(  s[i] );
						}
					}
					return ret;
				}
			};
			flr.parse(fr);
		}catch(Exception e){
			// Any parse or index error ends loading; the cause's text is appended to the message
			// but it is not chained as the cause.
			throw new IOException("Unable to load skill from cfg file"+e);
		}
	}
	public final static short getLeveledValue(float base, float lvl) {
		// Scales base by 0.9 plus 0.05 per level and clamps the result to 1..10000 before the
		// cast: base 100 at level 4 gives 110.
		return (short) Math.max(1,Math.min((0.9f+0.05f*lvl)*base,1000*10f));
	}

}
