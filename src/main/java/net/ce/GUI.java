/*
 * Holds the screen-adaptation state that every UI stage shares, as static fields: the hd flag and
 * density, a scaling factor against a 480x320 base layout, overscan margins with zoom offsets, and
 * one cached skin. initDensity should run before any GUI is constructed. The constructor picks the
 * skin variant from hd, and the FIT2DENSITY values only reflect hd after initDensity recomputes
 * them. initZoomAndOverscan then fills the overscan values that the getters return. Subclasses
 * build their widgets in create, which the constructor calls last.
 */
package net.ce;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.io.File;

import net.ce.gfx.Fx3D;
import net.ce.gfx.GFrame;
import net.ce.gfx.GPopUp;
import net.ce.gfx.GProgress;

public abstract class GUI extends Stage {

	public static float scaling=0;
	public static float aspectRatio=0;
	public static float cropY=0;
	public static boolean hd;
	public static boolean tv;
	public static boolean android;
	public static boolean ouya;
	public static float density;
	public static final float DENSITY_THRESOLD=1f;
	public static Skin skin;
	
	public static final double RAD_TO_DEG= 180 / Math.PI;
	public static final double HALF_PI= Math.PI / 2;
	public static final double TWO_PI= 2* Math.PI;
	public static final double THREE_QUARTER_PI= 3 * Math.PI / 4;
	public static final double QUARTER_PI= Math.PI / 4;
	
	/**
	 * Static initialisation runs while hd is still false, so each of these starts equal to its raw
	 * size until initDensity recomputes it.
	 */
	public static float FIT2DENSITY_7_5 = fit2Density(7.5f);
	public static float FIT2DENSITY_5 = fit2Density(5);
	public static float FIT2DENSITY_10 = fit2Density(10);
	public static float FIT2DENSITY_15 = fit2Density(15);
	public static float FIT2DENSITY_17 = fit2Density(17);
	public static float FIT2DENSITY_20 = fit2Density(20);
	public static float FIT2DENSITY_25 = fit2Density(25);
	public static float FIT2DENSITY_30 = fit2Density(30);
	public static float FIT2DENSITY_35 = fit2Density(35);
	public static float FIT2DENSITY_50 = fit2Density(50);
	public static float FIT2DENSITY_70 = fit2Density(70);
	public static float FIT2DENSITY_40 = fit2Density(40);
	public static float FIT2DENSITY_45 = fit2Density(45);
	public static float FIT2DENSITY_60 = fit2Density(60);
	public static float FIT2DENSITY_100 = fit2Density(100);

	public static float xRatio;
	public static float yRatio;
	public static float xOverscanMargin;
	public static float yOverscanMargin;
	private static float rightOverscan;
	private static float leftOverscan;
	private static float bottomOverscan;
	private static float topOverscan;
	private static float xZoomOffset;
	private static float yZoomOffset;
	
	public static boolean zoom;
	public static float ZOOM_RATIO=0.35f;

	public boolean shown=true;

	/**
	 * The default font is enlarged to 1.5 only when big is requested and zoom mode is on; every
	 * other case restores scale 1.
	 */
	public static void setZoomFont(boolean big) {
		if (big && zoom)
			GUI.skin.getFont("default-font").setScale(1.5f);
		else
			GUI.skin.getFont("default-font").setScale(1f);
	}
	
	public static float getXZoomOffset() {
		return xZoomOffset;
	}
	
	public static float getYZoomOffset() {
		return yZoomOffset;
	}
	
	/**
	 * Left and bottom are positive insets, while right and top are negative. In zoom mode right
	 * and top also subtract ZOOM_RATIO of the size: for 1920x1080 with smooth, the margins are 48
	 * and 27, right is -672-48=-720, top is -378-27=-405, and the zoom offsets are half of those,
	 * -360 and -202.5.
	 */
	public static void setOverscan(boolean smooth,boolean zoom,float width,float height) {
		GUI.zoom=zoom;
		if(zoom) {
			float _xZoomOverscan=width*ZOOM_RATIO;
			float _yZoomOverscan=height*ZOOM_RATIO;
			// Without smooth, the previous xOverscanMargin and yOverscanMargin are reused; they
			// are 0 unless an earlier smooth call set them.
			if(smooth) {
				xOverscanMargin=width*0.025f;
				yOverscanMargin=height*0.025f;
			}
			leftOverscan=xOverscanMargin;
			bottomOverscan=yOverscanMargin;
			rightOverscan=-_xZoomOverscan-xOverscanMargin;
			topOverscan=-_yZoomOverscan-yOverscanMargin;
			xZoomOffset=rightOverscan/2;
			yZoomOffset=topOverscan/2;
		}	
		else {
			float _xOverscanMargin=width*0.025f;
			float _yOverscanMargin=height*0.025f;
			leftOverscan=_xOverscanMargin;
			bottomOverscan=_yOverscanMargin;
			rightOverscan=-_xOverscanMargin;
			topOverscan=-_yOverscanMargin;
		}
	}
	
	public static float getLeftOverScan() {
		return leftOverscan;
	}
	
	public static float getRightOverScan() {
		return rightOverscan;
	}

	public static float getTopOverScan() {
		return topOverscan;
	}

	public static float getBottomOverScan() {
		return bottomOverscan;
	}

	/**
	 * Loads only once; later calls return the cached skin until disposeShared clears it. The hd
	 * JSON variant shares the same PNG atlas.
	 */
	private static Skin loadSkin(String skinName) {
		String base="ui"+File.separator+skinName;
		if (GUI.skin==null) {
			if (GUI.hd && Gdx.files.internal(base+".hd.json").exists())
				GUI.skin=new Skin(Gdx.files.internal(base+".hd.json"), Gdx.files.internal(base+".png"));
			else	
				GUI.skin=new Skin(Gdx.files.internal(base+".json"), Gdx.files.internal(base+".png"));
		}
		return GUI.skin;
	}
	
	/**
	 * Falls back to the .hd.png name whenever hd is off or no .xd.png exists, so that file must be
	 * present.
	 */
	public static Texture loadBiggestTexture(String textureName,Files.FileType type) {
		String base="ui"+File.separator+textureName;
		Texture t;
		if (GUI.hd && Gdx.files.getFileHandle(base+".xd.png",type).exists())
			t= new Texture(Gdx.files.getFileHandle(base+".xd.png",type));
		else	
			t= new Texture(Gdx.files.getFileHandle(base+".hd.png",type));
		return t;
	}
	
	public abstract void create(); 
			
	/**
	 * Every construction rewrites xRatio and yRatio. Only the first construction, while scaling is
	 * still 0, sets scaling, aspectRatio and cropY: an 800x480 stage gives scaling min(1.667,
	 * 1.5)=1.5, aspectRatio 0.6 and cropY 160.
	 */
	public GUI(float width, float height, boolean stretch) {
		super(width, height, stretch);
		xRatio=width/480f;
		yRatio=height/320f;
		
		skin=loadSkin("uiskin");
		if (scaling==0) {
			scaling= Math.min(width/480f, height/320f);
			aspectRatio=height/width;
			cropY=height-320;
		}
		// Runs before the subclass's own field initialisers, as Java does for any overridable call
		// made from a superclass constructor.
		create();
	}

	public static FileHandle getUIFileHandler(String fileName,CE.AssetType type) {
		return CE.getUIFileHandler(fileName,type);
	}
	
	public static Texture loadTexture(String fileName) {
		return new Texture(CE.getUIFileHandler(fileName,CE.AssetType.TEXTURE));
	}
	public static Pixmap loadPixmap(String fileName) {
		return new Pixmap(CE.getUIFileHandler(fileName,CE.AssetType.TEXTURE));
	}
	
	public static int fit2Screen(int size) {
		return Math.round(size* GUI.scaling);
	}
	public static float fit2Screen(float size) {
		return GUI.scaling*size;
	}
	

	/**
	 * Integer sizes are rounded after the 1.6 factor, e.g. 7 becomes 11.
	 */
	public static int fit2Density(int size) {
		return hd?Math.round(size*1.6f):size;
	}
	
	public static float fit2Density(float size) {
		return hd?(size*1.6f):size;
	}
	
	public void render() {
		draw();
	}

	
	public static int getFLFSize() {
		return hd?32:17;
	}

	public static int getSFSize() {
		return hd?21:16;
	}
	
	/**
	 * The int version truncates, so 10 becomes 18 rather than 19.
	 */
	public static int fit2FLD(int size) {
		return hd?((int)(1.88*size)):size;
	}
	
	public static float fit2FLD(float size) {
		return hd?(size*1.88f):size;
	}

	public static void initDensity() {
		density=Gdx.graphics.getDensity();
		System.out.println("screen density is "+density);
		// hd needs both a density above 1 and a screen at least 800 pixels wide.
		hd=(density>DENSITY_THRESOLD && Gdx.graphics.getWidth()>=800);
		FIT2DENSITY_7_5 = fit2Density(7.5f);
		FIT2DENSITY_5 = fit2Density(5f);
		FIT2DENSITY_10 = fit2Density(10f);
		FIT2DENSITY_15 = fit2Density(15f);
		FIT2DENSITY_17 = fit2Density(17f);
		FIT2DENSITY_20 = fit2Density(20f);
		FIT2DENSITY_25 = fit2Density(25f);
		FIT2DENSITY_30 = fit2Density(30f);
		FIT2DENSITY_35 = fit2Density(35f);
		FIT2DENSITY_50 = fit2Density(50f);
		FIT2DENSITY_70 = fit2Density(70f);
		FIT2DENSITY_40 = fit2Density(40f);
		FIT2DENSITY_45 = fit2Density(45f);
		FIT2DENSITY_60 = fit2Density(60f);
		FIT2DENSITY_100 = fit2Density(100f);
	}
	
	/**
	 * Dropping the skin reference makes the next loadSkin build a new skin.
	 */
	public static void disposeShared() {
		skin=null;
		Fx3D.bloom=null;
		GProgress.dispose();
		GFrame.dispose();
		GPopUp.dispose();
	}
	
	public static boolean isLowDensity() {
		return !hd;
	}

	public static boolean isWR() {
		return ouya||tv||density>2f;
	}

	/**
	 * Both checks can apply. When an android device wider than 1024 also reports ouya or tv, the
	 * second, non-smooth call replaces the first and reuses its margins. If neither applies, the
	 * overscan values stay as last set, zero by default.
	 */
	public static void initZoomAndOverscan(int width,int height) {
		if (ouya||tv)
			setOverscan(true, true, width, height);
		//add zoom on wide android screens
		if (android && width>1024)
			setOverscan(false, true, width, height);
			
	}
	
}
