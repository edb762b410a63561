/*
 * Plain data holder for one stored answer: every field has a getter and a setter, with no checks,
 * defaults or derived values.
 */
package com.brilevio.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card around its vertical axis: "from" turns away, and halfway "to" takes its place and
 * turns in. reverse() runs the turn the other way, from "to" back to "from".
 */
public class Flip3dAnimation extends Animation {
	private View fromView;
	private View toView;
	private final float centerX;
	private final float centerY;
	private boolean forward = true;
	private boolean swapped = false;
	private Camera camera;

	public Flip3dAnimation(View fromView, View toView, float centerX, float centerY) {
		this.fromView = fromView;
		this.toView = toView;
		this.centerX = centerX;
		this.centerY = centerY;
		setDuration(500);
		setFillAfter(false);
		setInterpolator(new AccelerateInterpolator());
	}

	public void reverse() {
		forward = false;
		View swap = toView;
		toView = fromView;
		fromView = swap;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = (forward ? 180f : -180f) * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= forward ? 180f : -180f;
			if (!swapped) {
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
				swapped = true;
			}
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
