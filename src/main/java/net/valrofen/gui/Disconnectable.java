/*
 * Notification that the connection was lost; S2DScene and S3DScene implement it by flagging their
 * UI.
 */
package net.valrofen.gui;

public interface Disconnectable {
	void disconnected();
}
