/*
 * Turns caption draw-command lists into an offscreen bitmap and shows that bitmap once, scaled to
 * fit the view. pushCaptionDrawCommands replays the commands in order onto a new ARGB bitmap. A
 * draw command sets mblWaitOnDraw and calls invalidate, and onDraw then clears the canvas, draws
 * the bitmap centered with its aspect kept, recycles it and resets the flag. If a list ends with
 * no draw command, the bitmap is recycled at once and nothing is shown. onMeasure shrinks one side
 * so the view keeps the packed width:height ratio set through setAspectRatio.
 */
package com.belrobex.dixim.android.secureplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belrobex.dixim.android.secureplayer.helper.CaptionDrawCommands;

public class CaptionView extends View {
	/**
	 * True while a bitmap is waiting for onDraw; it also ends the command loop in
	 * pushCaptionDrawCommands.
	 */
	private boolean mblWaitOnDraw = false;
	/**
	 * Recycled and nulled after each onDraw, when a new push starts, or when a push ends without a
	 * draw command.
	 */
	private Bitmap mOffScreen = null;
	
	/** アスペクト比 */
	private int aspectRatio = 0;
	
	public CaptionView(Context context) {
		super(context);
	}
	
	public CaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public CaptionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * アスペクト比を設定
     * @param aspect 上位16ビットが横、下位16ビットが縦の比率（0で全体に伸縮）
     */
    public void setAspectRatio(int aspect) {
		// Any nonzero value is stored as a packed ratio, such as (16<<16)|9 for 16:9. Zero instead
		// resets the layout params to MATCH_PARENT, which needs the view to already have layout
		// params.
		if(aspect != SecureVideoView.RATIO_FILL_PARENT) {
			aspectRatio = aspect;
		} else {
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height= ViewGroup.LayoutParams.MATCH_PARENT;
			aspectRatio = 0;
		}
		requestLayout();
	}
	
    /** 
     * 現在のアスペクト比
     */
	public int getViewAspectRatio() {
		return aspectRatio;
	}
    
    @Override
    /**
     * アスペクト比に合わせて表示サイズを調整する
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	// 伸縮モードの場合
    	if(aspectRatio == SecureVideoView.RATIO_FILL_PARENT) {
    		return;
    	}
    	
    	int measuredWidth = this.getMeasuredWidth();
    	int measuredHeight = this.getMeasuredHeight();
    	
		// Unpacks the ratio: (16<<16)|9 gives width 16 and height 9, and a zero in either half
		// skips the adjustment below.
		int width = aspectRatio>>16;
		int height = aspectRatio & 0x0000FFFF;
		if((measuredWidth>0 && measuredHeight>0) && (width>0 && height>0)) {
			float scaled_w = (float)measuredWidth / (float)width;
    		float scaled_h = (float)measuredHeight / (float)height;
    		
    		// Picks the side to shrink. At 1920x1000 with 16:9, scaled_w is 120 and 120*9=1080
    		// exceeds 1000, so width becomes 16*111.11+0.5, truncated to 1778; at 1920x1200,
    		// height becomes 9*120=1080 instead.
    		if(scaled_w * height > measuredHeight) {
    			measuredWidth = (int)( (float)width * (float)scaled_h + 0.5 );
    		} else {
    			measuredHeight = (int)( (float)height * (float)scaled_w + 0.5 );
    		}
			
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
		if(mblWaitOnDraw) {
			
			// Erases what was drawn before, so transparent caption areas show what lies beneath.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			
			if(mOffScreen!=null) {
				RectF dest = new RectF(0,0,this.getWidth(), this.getHeight());
				RectF src = new RectF(0,0,mOffScreen.getWidth(), mOffScreen.getHeight());
				
				Matrix matrix = new Matrix();
				// CENTER keeps the bitmap's aspect and centers it; a 960x540 bitmap on a 1080x1080
				// view is drawn 1080x607.5 with bands above and below.
				matrix.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
				
				Paint paint = new Paint();
				paint.setFilterBitmap(true);	// ビットマップを滑らかにドットを補完
				paint.setDither(true); 			// ビットマップの階調を上げる
 
				canvas.drawBitmap(mOffScreen, matrix, paint);
				// Each bitmap is shown only once; the next caption needs a new push.
				mOffScreen.recycle();
				mOffScreen = null;
			}
			mblWaitOnDraw = false;
		}
    }
    
    /**
     * キャプションを表示
     * @param data 描画コマンド列
     */
    public void pushCaptionDrawCommands(CaptionDrawCommands data) {
    	
    	if(data != null) {
    		// 描画一旦無効にする
    		mblWaitOnDraw = false;
			// The flag is reset first so the loop below runs, and any bitmap still waiting for
			// onDraw is recycled and replaced rather than shown.
			if(mOffScreen!=null ) {
				mOffScreen.recycle();
			}
    		// 描画デフォルトサイズ
			int defsize_h = 960;
			int defsize_v = 540;
			// 960x540 is the canvas size unless a display-size command (0) in the list replaces
			// it.
			mOffScreen = Bitmap.createBitmap(defsize_h, defsize_v, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mOffScreen);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			// The loop stops right after the first draw command (1) whose invalidate succeeds, so
			// later commands in the same list are not processed.
			for(int i=0;mblWaitOnDraw==false && i<data.Items.size();i++) {
				
				switch(data.Items.get(i).command) {
				
				case 1: // 描画
					mblWaitOnDraw = true;
					try {
						invalidate();
					}
					catch( Exception e) {
						// If invalidate throws, the flag is cleared, the loop goes on, and the
						// bitmap is released at the end.
						mblWaitOnDraw = false;
					}
					break;
					
				case 0: // 表示サイズ変更
					CaptionDrawCommands.DisplaySize displaySize = (CaptionDrawCommands.DisplaySize) data.Items.get(i);
					if(mOffScreen!=null ) {
						mOffScreen.recycle();
					}
					mOffScreen = Bitmap.createBitmap(displaySize.hsize, displaySize.vsize, Bitmap.Config.ARGB_8888);
					// A new canvas is needed because the old one targets the recycled bitmap, and
					// anything drawn before this command is discarded.
					canvas = new Canvas(mOffScreen);
					break;
					
				case 3: // ピクセル設定
					CaptionDrawCommands.SetPixel setPixel = (CaptionDrawCommands.SetPixel)data.Items.get(i); 
					Paint setColorPaint = new Paint();
					setColorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					setColorPaint.setColor(setPixel.color);
					canvas.drawPoint(setPixel.x, setPixel.y, setColorPaint);
					break;

				case 6: // ビットマップ転送
					CaptionDrawCommands.Blit blit = (CaptionDrawCommands.Blit)data.Items.get(i); 
					int src_ofs = 0;
					
					Paint blitPaint = new Paint();
					blitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
					for(int yline=0;yline < blit.height;yline++) {
						for(int xline=0; xline < blit.width;xline++) {
							// pixelmap is read row by row, so with width 3 the pixel at xline 1,
							// yline 2 is index 2*3+1=7.
							blitPaint.setColor(blit.pixelmap[src_ofs]); 
							canvas.drawPoint(blit.x+xline, blit.y+yline, blitPaint);
							src_ofs++;
						}
					}
					
					break;
				
				case 2: // 矩形塗りつぶし
					CaptionDrawCommands.RectFill fillRect = (CaptionDrawCommands.RectFill)data.Items.get(i); 
					Paint fillRectPaint = new Paint();
					fillRectPaint.setColor(fillRect.color);
					// SRC replaces destination pixels including alpha, so a transparent fill color
					// erases the area, unlike the SRC_OVER blending of the other commands.
					fillRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
					Rect rect = new Rect();
					rect.left = fillRect.x;
					rect.top = fillRect.y;
					// Edges come from origin plus size; x 10 with width 20 gives left 10 and right
					// 30.
					rect.right = fillRect.x+fillRect.width;
					rect.bottom = fillRect.y+fillRect.height;
					canvas.drawRect(rect, fillRectPaint);
					break;
					
				case 4: // フォントサイズ設定
					CaptionDrawCommands.SetFontSize fontsize = (CaptionDrawCommands.SetFontSize)data.Items.get(i);
					paint.setTextSize(fontsize.vsize);
					// Horizontal scale is the width-to-height ratio, so hsize 18 with vsize 36
					// gives 0.5, a half-width glyph.
					paint.setTextScaleX( (float)fontsize.hsize / (float)fontsize.vsize);
					break;
						
				case 5: // 文字描画
					CaptionDrawCommands.TextOut textout = (CaptionDrawCommands.TextOut)data.Items.get(i);
					paint.setColor(textout.color);
					
					// 文字の上端を座標にしたいので ascent 分ずらす
					Paint.FontMetricsInt metrixInt = paint.getFontMetricsInt();
					float tox = textout.x;
					// ascent is negative, so subtracting it moves the baseline down; with y 100
					// and ascent -30 the baseline is 130, putting the glyph's top at y.
					float toy = textout.y - metrixInt.ascent;
					
					// Each text command carries one character code, which becomes a one-character
					// string.
					String displayText = String.format("%c", textout.code);
					canvas.drawText(displayText, tox , toy, paint);
					break;
					
				default:
					break;
				}
			}
    	}
    	
    	// 描画一旦無効にする 
		if(mblWaitOnDraw==false && mOffScreen!=null ) {
			// Also reached when data is null; with no draw pending, the bitmap is released here
			// instead of waiting for onDraw.
			mOffScreen.recycle();
			mOffScreen = null;
		}
    }
}
