// Stand-in for libGDX: a shader program that compiles nothing; its uniforms are the source's declarations.
package com.badlogic.gdx.graphics.glutils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.badlogic.gdx.math.Matrix4;

public class ShaderProgram {
	public static boolean pedantic = true;
	private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+(?:\\w+\\s+)+?(\\w+)\\s*[\\[;]");
	private final ArrayList<String> uniforms = new ArrayList<String>();

	public ShaderProgram(String vertexShader, String fragmentShader) {
		for (String source : new String[] { vertexShader, fragmentShader }) {
			Matcher m = UNIFORM.matcher(source);
			while (m.find())
				if (!uniforms.contains(m.group(1)))
					uniforms.add(m.group(1));
		}
	}

	public boolean isCompiled() {
		return true;
	}

	public String getLog() {
		return "";
	}

	public String[] getUniforms() {
		return uniforms.toArray(new String[0]);
	}

	public boolean hasUniform(String name) {
		return uniforms.contains(name);
	}

	public int getUniformLocation(String name) {
		return uniforms.indexOf(name);
	}

	public void begin() {
	}

	public void end() {
	}

	/**
	 * Unknown names pass silently in every setter, even with pedantic set, where libGDX throws.
	 */
	public void setUniformi(String name, int value) {
	}

	public void setUniformf(String name, float value) {
	}

	public void setUniformf(String name, float v1, float v2, float v3) {
	}

	public void setUniformMatrix(String name, Matrix4 matrix) {
	}

	public void dispose() {
	}
}
