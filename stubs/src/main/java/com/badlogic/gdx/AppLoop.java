// Stand-in for libGDX: what every backend shares; sets the Gdx singletons and runs the listener on its own thread, without a window.
package com.badlogic.gdx;

import com.badlogic.gdx.graphics.GL20;

/** create(), resize(), then render() every ~16 ms with the clock's delta time, unless held, until exit(); then pause() and dispose(). */
public class AppLoop implements Runnable {
	private final ApplicationListener listener;
	private final Graphics graphics;
	private final Input input = new Input();
	private volatile boolean running = true;
	private boolean held;
	private int logLevel = Application.LOG_INFO;

	public AppLoop(Application app, ApplicationListener listener, int width, int height, float density) {
		this.listener = listener;
		graphics = new Graphics(width, height);
		graphics.density = density;
		Gdx.app = app;
		Gdx.graphics = graphics;
		Gdx.input = input;
		Gdx.files = new Files();
		Gdx.audio = new Audio();
		Gdx.gl = Gdx.gl20 = new GL20();
	}

	public void start() {
		new Thread(this, "render").start();
	}

	public void run() {
		listener.create();
		listener.resize(graphics.width, graphics.height);
		long last = System.nanoTime();
		while (running) {
			synchronized (this) {
				if (held) {
					try {
						while (held && running)
							wait();
					} catch (InterruptedException e) {
						break;
					}
					last = System.nanoTime(); // the next frame does not count the time held
					continue;
				}
				long now = System.nanoTime();
				graphics.deltaTime = (now - last) / 1e9f;
				last = now;
				input.processEvents();
				listener.render();
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				break;
			}
		}
		listener.pause();
		listener.dispose();
	}

	/** Holds the loop (no render()) or lets it go on; a frame under way ends before holding returns. */
	public synchronized void hold(boolean held) {
		this.held = held;
		notifyAll();
	}

	public synchronized void exit() {
		running = false;
		notifyAll();
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public void log(String tag, String message, Exception exception) {
		if (logLevel >= Application.LOG_INFO) {
			System.out.println(tag + ": " + message);
			if (exception != null)
				exception.printStackTrace(System.out);
		}
	}
}
