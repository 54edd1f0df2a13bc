/*
 * Makes a TextureView take the largest size of a chosen width-to-height ratio that fits the space
 * its parent offers. setPreviewSize and setAspectRatio store the ratio and request a new layout,
 * and onMeasure applies it. While either value is zero, the view takes the whole offered size,
 * which also keeps the division below from running on zero.
 */
package jp.co.norvirel.polarieU;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * 縦横比（アスペクト比）を設定する為に拡張した_TextureView
 */
public class AutoFitTextureView extends TextureView {
    /**
     * These are ratio terms, not pixel sizes; 0 means no ratio is set.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context,
                              AttributeSet attrs,
                              int style) {
        super(context, attrs, style);
    }

    /**
     * 縦横比を設定する。
     *
     * @param width Relative horizontal size
     * @param height Relative vertical size
     */
    public void setPreviewSize(int width, int height) {
        // Zero is allowed here and switches the ratio off in onMeasure.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        previewWidth = width;
        previewHeight = height;
        requestLayout();
    }
    public void setAspectRatio(int width, int height) {
        setPreviewSize(width, height);
    }
    public int getPreviewHeight(){
        return(previewHeight);
    }
    public int getPreviewWidth(){
        return(previewWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == previewWidth || 0 == previewHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Integer arithmetic truncates here. For example, with 1080 × 1920 offered and a 3:4
            // ratio, 1920 × 3 / 4 = 1440 exceeds 1080, so the view becomes 1080 wide and 1080 × 4
            // / 3 = 1440 tall.
            if (width < height * previewWidth / previewHeight) {// width を基準に高さを計算
                setMeasuredDimension(width, width * previewHeight / previewWidth);
            } else {// height を基準に幅を計算
                setMeasuredDimension(height * previewWidth / previewHeight, height);
            }
        }
    }
}
