package app.ui.cursor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import app.common.text.helpers.StringUtils;

import app.ui.settings.ThemeManager;

import com.evrifen.android.nawnry.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a vertical cursor line with a time label at a horizontal position.
 * <br>How the CursorView is drawn is determined by the cursorPosition parameter set
 * through setCursorPosition().
 * <p>Handles the CursorEvent to set the time label onto the cursor point.
 */
public class CursorView extends View implements CursorListener {
	//------------------------------------------------------------------------------------------- Static	
	public static final Logger LOG = LoggerFactory.getLogger(CursorView.class);

	public Paint linePaint, textPaint;
	public String label = "";
	/**
	 * height stays 0 until onSizeChanged() runs, and onDraw() places the label from it.
	 */
	public float cursorPosition, height;

	/**
	 * @see android.view.View#View(Context)
	 */
	public CursorView(Context context) {
		super(context);
		
		linePaint = new Paint();
        linePaint.setStrokeWidth(StringUtils.dpToPx(1, getContext()));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        float fontSize = StringUtils.dpToPx(10, getContext());
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        
        // A custom theme's colors take precedence over the color attributes of the context theme.
        if (ThemeManager.supportsMaterial()) {
        	linePaint.setColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.CURSOR_LINE));
        	textPaint.setColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.CURSOR_TEXT));	
		} else {
			int cursorLine = ThemeManager.resolveThemeAttr(getContext(), R.attr.cursorLineColor);  
	        int cursorText = ThemeManager.resolveThemeAttr(getContext(), R.attr.cursorTextColor);
			linePaint.setColor(cursorLine);
			textPaint.setColor(cursorText);			
		}        
	}
	
	/**
	 * @see app.ui.cursor.CursorListener
	 */
	@Override
	public void onCursorEvent(CursorEvent event) {
		// Only the label changes here; it is drawn on the next redraw, such as the one
		// setCursorPosition() triggers. event.forecast must be non-null.
		label = event.forecast.time.toString("h a");
	}
	
	/**
	 * Return the x-dimensional position of the CursorView. 
	 */
	public float getCursorPosition() { 
		return cursorPosition;
	}
	
	/**
	 * @see android.view.View#onDraw(Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float ascent = 12;
		float padding = Math.round(StringUtils.dpToPx(10, getContext()));
		// Baseline of the label near the bottom: height 200 and padding 20 give h = 200 - 12 - 20
		// + 10 = 178.
		float h = (height - ascent) - padding + 10;
		
		// The line stops one text size above the baseline and resumes half a text size below it,
		// leaving a gap where the centered label sits on the cursor.
		canvas.drawLine(cursorPosition, 0, cursorPosition, h - textPaint.getTextSize(), linePaint);
		canvas.drawLine(cursorPosition, h + (textPaint.getTextSize() / 2), cursorPosition, canvas.getHeight(), linePaint);
		canvas.drawText(label, cursorPosition, h, textPaint);
	}
	
	/**
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        LOG.info("onSizeChanged() width=" + w + ", Height=" + h);
        this.height = h; 
	}

	/**
	 * Sets the horizontal coordinate for drawing the cursor indicator and redraws the cursor.
	 *
	 * @param position the x coordinate of the cursor
	 */
	public void setCursorPosition(float position) {
		this.cursorPosition = position;
		invalidate();
	}
}
