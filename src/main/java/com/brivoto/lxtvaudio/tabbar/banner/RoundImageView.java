/*
 * Image view that clips its drawing to a rounded rectangle before the normal image draw. onLayout
 * records the clip size, and onDraw builds the path from it with a curve at each corner, so the
 * clip follows the last layout. The radius is in pixels, set from dp through setImageViewRadius or
 * left at its default.
 */
package com.brivoto.lxtvaudio.tabbar.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
    private float width, height;                                    //需要显示图片的宽高
    /**
     * The default 15 is used as pixels directly, not converted from dp.
     */
    private float radius = 15;                                        //圆角的弧度
    private Context context;

    public RoundImageView(Context context) {
        this(context, null);
        this.context = context;
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Path clipping is not supported on hardware-accelerated canvases before API 18, so older
        // devices draw this view in software.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The clip is 45 px narrower than the view, so a 45 px strip on the right is not drawn.
        width = getWidth() - 45;                                //设置图片宽度
        height = getHeight();                                //设置图片高度
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping is skipped when the view is not larger than the radius; with radius 28 and
        // width 20 the image is drawn unclipped.
        if (width > radius && height > radius) {
            Path path = new Path();
            path.moveTo(radius, 0);                            //左上角起点
            path.lineTo(width - radius, 0);            //顶部
            // Each corner is a quadratic curve with its control point at the true corner, so it
            // bends from one edge to the next over radius pixels.
            path.quadTo(width, 0, width, radius);    //右上角
            path.lineTo(width, height - radius);        //右边
            path.quadTo(width, height, width - radius, height);    //右下角
            path.lineTo(radius, height);                //底部
            path.quadTo(0, height, 0, height - radius);    //左下角
            path.lineTo(0, radius);                        //左边
            path.quadTo(0, 0, radius, 0);                //左上角收笔
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }

    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 初始化时调用，传入圆角的弧度
     */
    public void setImageViewRadius(Context context, float radius) {
        this.radius = dip2px(context, radius);
    }
}
