// Stand-in for libGDX: a decal's material (texture and blending), unused by a renderer that draws nothing.
package com.badlogic.gdx.graphics.g3d.decals;

public class DecalMaterial {
}
