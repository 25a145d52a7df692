// Stand-in for libGDX: scene2d.ui Widget, the base of the ui actors.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Empty here; libGDX's Widget adds preferred sizes and layout validation.
 */
public class Widget extends Actor {
}
