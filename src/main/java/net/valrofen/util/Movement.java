/*
 * Represents one straight movement segment from a start point to an end point, timed from distance
 * and speed, and links segments through next and previous. startMove computes the duration and
 * deltas from the points and the dist field. computeCurrentPoint is then called each frame to
 * advance currentPoint until state becomes STOP.
 */
package net.valrofen.util;

import com.badlogic.gdx.math.Vector2;

public class Movement {

	public Movement(float x, float y) {
		this.currentPoint.x = x;
		this.currentPoint.y = y;
	}

	public Movement(ClientActor lastAttacker) {
		this.actor = lastAttacker;
	}

	/**
	 * Sentinel constructor
	 */
	public Movement(boolean init) {
		// With true, creates a linked pair: this node and a second sentinel whose previous points
		// back here.
		if (init) {
			next = new Movement(false);
			next.previous = this;
		}
	}

	public enum MvtState {
		START, RUN, STOP, END
	}

	public float moveTime;
	public float dist;
	public float time;

	public float uTurnRotation = -1f;

	public float endPointHeight;

	public float dX, dY;
	public MvtState state = MvtState.END;
	public ClientActor actor;

	public Vector2 endPoint = new Vector2(), startPoint = new Vector2(),
			currentPoint = new Vector2();
	public boolean clickedTarget;
	public Movement next;
	public Movement previous;

	/**
	 * Starts moving from the start point towards the end point.
	 * 
	 * @param speed
	 */
	public void startMove(float speed) {
		uTurnRotation = -1f;
		endPointHeight = -99f;
		// dist must be set before this call; for example, dist 30 and speed 6 give moveTime 30 / 2
		// = 15.
		moveTime = dist / (speed / 3f);
		this.time = 0f;
		this.currentPoint.x = startPoint.x;
		this.currentPoint.y = startPoint.y;
		dX = endPoint.x - startPoint.x;
		dY = endPoint.y - startPoint.y;
		// A segment already in RUN keeps that state, so a chained move continues without going
		// through START.
		if (this.state != MvtState.RUN) {
			this.state = MvtState.START;
		}
	}

	public void setStartPoint(float x, float y) {
		this.startPoint.x = x;
		this.startPoint.y = y;
	}

	public void setEndPoint(float x, float y) {
		this.endPoint.x = x;
		this.endPoint.y = y;
	}

	public void setPoints(float startX, float startY, float endX, float endY) {
		this.startPoint.x = startX;
		this.startPoint.y = startY;
		this.endPoint.x = endX;
		this.endPoint.y = endY;
	}

	public void computeCurrentPoint(float delta) {
		float percent;
		this.time += delta;
		percent = this.time / moveTime;
		// Clamped so that currentPoint never passes the end point, and reaching it sets STOP. With
		// moveTime 15 and time 7.5, the point is halfway.
		if (percent >= 1f) {
			percent = 1f;
			this.state = MvtState.STOP;
		}
		if (percent > 0f) {
			this.currentPoint.x = startPoint.x + dX * percent;
			this.currentPoint.y = startPoint.y + dY * percent;
		}
	}

	@Override
	public String toString() {
		return "x:" + endPoint.x + " y:" + endPoint.y;
	}
}
