/*
 * A gray ring, 6 dp wide, drawn only while ready is true.
 */
package ir.priraro.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

// the loading circle, drawn once ready
public class CircleView extends View {

	public boolean ready = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		paint.setColor(Color.GRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (ready) {
			// Half the stroke lies outside the path, so the stroke width is subtracted: a 100 by
			// 80 view at density 2 has a 12 px stroke and a radius of (80 - 12) / 2 = 34.
			float radius = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2;
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
		}
	}
}
