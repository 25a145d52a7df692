/*
 * Declares a callback that receives an avatar and an achievements string.
 */
package net.valrofen;

import net.ce.gfx.GTexture;

public interface Socialized {
  void update(GTexture avatar, String achievements);
}
