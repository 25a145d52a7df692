/*
 * Parses the shop list into rows of space-separated fields, one row per newline-separated line;
 * field 0 is the item id and field 1 the price.
 */
package net.valrofen;

public class ShopItems{
	String[][] lines;
	public ShopItems(String list) {
		String[] dat = list.split("\n");
		this.lines = new String[dat.length][];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = dat[i].split(" ");
		}
	}
	public int getNumOfItem(){
		return lines.length;
	}
	public short getPrice(int line){
		return Short.parseShort(lines[line][1]);
	}
	/**
	 * Scans the lines in order and returns -1 when no id matches.
	 */
	public short getPriceForId(int id){
		for (int l = 0; l < lines.length; l++) {
			if (Integer.parseInt(lines[l][0])==id)
				return Short.parseShort(lines[l][1]);
		}
		return -1;
	}
	public short getId(int line){
		return Short.parseShort(lines[line][0]);
	}
	public String geti18nRoot(int line){
		return lines[line][1];
	}
	public String getTexture(int line){
		return lines[line][3];
	}

}
