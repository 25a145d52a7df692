/*
 * Declares social-network operations: authentication, direct, clan and party messages,
 * disconnecting, listing connected accounts, clan and contact management, avatar lookup, sending
 * voice samples, and handling events since a last sync time.
 */
package net.valrofen;

import net.ce.gfx.GTexture;

public interface Social {
	public void authenticate(String authParams);
	public void message(String to, String subject);
	public void message2Clan(String subject);
	public void message2Party(String [] to, String subject);
	public void disco();
	public void getConnectedAccounts();
	public void processEvents(GameSpot game, long lastSync);
	public void voip(short [] shorts);
	public void createClan(String memberName, long installationDate);
	public void promotion(String clanName, String memberName);
	public void kick(String clanName, String memberName);
	public void updateContact(String [] availables, byte status);
	GTexture getAvatar(String memberName);
	public void joinClan(String account, String pwd);
}
