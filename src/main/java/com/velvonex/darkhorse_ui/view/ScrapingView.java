/*
 * Scratch-card image view. The supplied bitmap is scaled to the view's size and covered by a mask
 * bitmap of the same size, filled with a solid color. Finger paths are stroked into the mask with
 * a zero-alpha DST_IN paint, which clears the mask under the stroke and reveals the image.
 * setImageBitmap triggers refreshBitmap once the view has a size, and onTouchEvent draws only
 * after that has created mCanvas. onDraw paints the image, then the mask, then a centered hint
 * text until the first finger move.
 */
package com.velvonex.darkhorse_ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvonex.core.utils.DimensionUtil;
import com.velvonex.core.utils.LogUtil;

public class ScrapingView extends ImageView {

    private static final String SCRAP_TEXT_HINT = "刮开验证码";
    private static final String LOAD_FAIL_HINT = "加载失败";
    private static final int SCRAP_TEXT_HINT_SIZE = 13;

    // 底层图片
    private Bitmap mBgBitmap;
    // 上层蒙板
    private Bitmap mFgBitmap;
    /**
     * Holds only the current stroke; each ACTION_DOWN resets it.
     */
    private Path mPath;

    private Paint mPaint;
    private Canvas mCanvas;
    // 获取view的宽度和高度
    private int mWidth = 0;
    private int mHeight = 0;

    private Context mContext;
    private Paint mTextPaint = new Paint();
    private boolean mShowScrapHint = true;
    /**
     * Set on the first move and never cleared; once it is set, a new image gets a transparent mask
     * instead of a filled one.
     */
    private boolean isScrap = false;

    public ScrapingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    //初始化画笔和路径
    private void init() {
        // 初始化画笔
        mPaint = new Paint();
        // Alpha 0 with DST_IN scales the destination by the source alpha, so every pixel the 50 px
        // round stroke covers becomes transparent.
        mPaint.setAlpha(0);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(50);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // 记录手指轨迹
        mPath = new Path();

        // 设置画笔提示文案
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.parseColor("#666666"));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //设置图片后重新生成蒙板
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // An image that comes before the first layout gets its mask once the view is measured.
        if (isLaidOut()) {
            refreshBitmap();
        } else {
            post(this::refreshBitmap);
        }
    }

    /**
     * 更新bitmap添加蒙板
     */
    private void refreshBitmap() {
        // Runs after the view is measured (see setImageBitmap); a zero size would scale the bitmap
        // to nothing.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // 重新设置scaletype为fitxy,让drawable填充满整个view,未来获取到view和drawable一样大小
        setScaleType(ScaleType.FIT_XY);
        Drawable drawable = getDrawable();

        // The drawable has to be a BitmapDrawable, which setImageBitmap supplies through super.
        mBgBitmap = scaleBitmap(((BitmapDrawable) drawable).getBitmap());
        // A new ARGB_8888 bitmap starts fully transparent and is filled only while nothing has
        // been scratched.
        mFgBitmap = Bitmap.createBitmap(mBgBitmap.getWidth(), mBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mFgBitmap);
        if (!isScrap) {
            mCanvas.drawColor(0xFF888888);
        }
    }

    /**
     * 缩放图片
     *
     * @param bitMap 源图片
     */
    private Bitmap scaleBitmap(Bitmap bitMap) {
        // Each axis is scaled on its own to the view size, so the aspect ratio is not kept.
        // Example: a 600x200 bitmap in a 300x150 view gives factors 0.5 and 0.75, producing
        // 300x150.
        float scaleWidthSize = (float) mWidth / bitMap.getWidth();
        float scaleHeightSize = (float) mHeight / bitMap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidthSize, scaleHeightSize);
        LogUtil.d("scaleWidthSize:" + scaleWidthSize + ",scaleHeightSize: " + scaleHeightSize + ",bitMap.getWidth():" + bitMap.getWidth() + ",bitMap.getHeight():" + bitMap.getHeight() + ",mWidth:" + mWidth + ",mHeight:" + mHeight);
        return Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that arrive before refreshBitmap has run are ignored.
        if (mCanvas != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.reset();
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 消除提示文本
                    mShowScrapHint = false;
                    mPath.lineTo(event.getX(), event.getY());
                    isScrap = true;
                    break;
                default:
                    break;
            }
            // The whole path since ACTION_DOWN is redrawn on every event, including UP; clearing
            // pixels that are already clear changes nothing.
            mCanvas.drawPath(mPath, mPaint);
            invalidate(); //很重要，不然看不到刮开的效果
        }
        return true;//很重要，不然消耗不了点击事件 ，后面就不会调用
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Layer order matters: the image goes first, the mask over it and the hint on top.
        if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
            canvas.drawBitmap(mBgBitmap, 0, 0, null);
        }
        if (mFgBitmap != null && !mFgBitmap.isRecycled()) {
            canvas.drawBitmap(mFgBitmap, 0, 0, null);
        }
        // 画笔提示文字
        if (mShowScrapHint) {
            if (mBgBitmap != null) {
                Rect rect = new Rect();
                // The hint size is 13 sp, converted with the display's scaled density.
                mTextPaint.setTextSize(DimensionUtil.sp2px(SCRAP_TEXT_HINT_SIZE, mContext.getResources().getDisplayMetrics().scaledDensity));
                mTextPaint.getTextBounds(SCRAP_TEXT_HINT, 0, SCRAP_TEXT_HINT.length(), rect);
                int rectWidth = rect.width();
                int rectHeight = rect.height();
                LogUtil.d("rect 方式：rectWidth" + "=" + rectWidth + "," + "rectHeight" + "=" + rectHeight);
                // Centers the text on the bitmap from its measured bounds, using integer division:
                // in a 300x150 bitmap with 80x20 bounds, the text starts at x 110 with its
                // baseline at y 85.
                canvas.drawText(SCRAP_TEXT_HINT, mBgBitmap.getWidth() / 2 - rectWidth / 2, mBgBitmap.getHeight() / 2 + rectHeight / 2, mTextPaint);
            }
        }
    }


}
