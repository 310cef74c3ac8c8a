// Stand-in for 1993hzw/Androids StringScrollPicker (not served by a registry): a wheel of text items.
package cn.forward.androids.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class StringScrollPicker extends ScrollPickerView<CharSequence> {
    /**
     * These sizes and colours are fixed in this stub, while the library's StringScrollPicker lets
     * XML attributes and setters change them.
     */
    private static final float MIN_TEXT_SIZE = 24f;
    private static final float MAX_TEXT_SIZE = 32f;
    private static final int START_COLOR = Color.BLACK;
    private static final int END_COLOR = Color.GRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The centred item is large and black, its neighbours smaller and grey. */
    @Override
    protected void drawItem(Canvas canvas, CharSequence item, float top, float itemHeight, float distance) {
        float f = Math.min(1f, distance);
        paint.setTextSize(MAX_TEXT_SIZE - (MAX_TEXT_SIZE - MIN_TEXT_SIZE) * f);
        paint.setColor(blend(START_COLOR, END_COLOR, f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = top + itemHeight / 2 - (fm.ascent + fm.descent) / 2;
        String text = String.valueOf(item);
        canvas.drawText(text, getWidth() / 2f, baseline, paint);
    }

    private static int blend(int from, int to, float f) {
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
