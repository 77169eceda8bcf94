package kr.co.renviren.toi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Toi APP ColorPicker
 * Colour wheel drawn by the view: the angle around the centre gives the hue, the distance from it
 * the saturation, at full brightness. A touch picks the colour under the finger and tells Main
 * with COLORPICKER_MOVE_TO_MAIN; setColor only shows a colour and sends nothing.
 */
public class ColorPicker extends View {
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

	private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mSaturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor = Color.WHITE;

	public ColorPicker(Context context) {
		super(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	private float radius() {
		return Math.max(1, Math.min(getWidth(), getHeight()) / 2f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// hue around the centre, fading to white towards it
		mHuePaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
		mSaturationPaint.setShader(new RadialGradient(w / 2f, h / 2f, radius(), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		canvas.drawCircle(cx, cy, r, mHuePaint);
		canvas.drawCircle(cx, cy, r, mSaturationPaint);

		// marker where the colour's hue and saturation lie
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		double angle = Math.toRadians(hsv[0]);
		float x = cx + (float) (Math.cos(angle) * hsv[1] * r);
		float y = cy + (float) (Math.sin(angle) * hsv[1] * r);
		mMarkerPaint.setStyle(Paint.Style.FILL);
		mMarkerPaint.setColor(mColor);
		canvas.drawCircle(x, y, r / 10, mMarkerPaint);
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		mMarkerPaint.setColor(Color.BLACK);
		canvas.drawCircle(x, y, r / 10, mMarkerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
			float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
			if(hue < 0) {
				hue += 360;
			}
			// a finger beyond the rim keeps full saturation
			float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
			setColor(Color.HSVToColor(new float[] { hue, saturation, 1f }));
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Main.COLORPICKER_MOVE_TO_MAIN));
		}
		return true;
	}
}
