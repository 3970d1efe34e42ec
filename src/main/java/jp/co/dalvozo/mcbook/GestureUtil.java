/*
 * Turns Android MotionEvents into a pinch distance in dp or a swipe direction code. Multi-touch
 * support is found once, at class load, by reflection, and it gates the pinch calculation.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.view.MotionEvent;

/**
 * ジェスチャ関係のユーティリティクラス
 */
public final class GestureUtil {
    
    // マルチタッチ対応の有無
    private static final boolean hasMultiTouch = checkMultiTouchSupport();
    
    /**
     * ピンチ状態の取得
     * @param context  Context
     * @param evArea   タッチイベント
     * @return    -1 : ピンチ状態ではない（タッチ対応していない場合もこれを返す）<br>
     *            0以上 : ピンチ状態。タップされた2つの座標より指の間の距離(dp)を算出。<br>
     */
    public static int getPinchDistance(Context context, MotionEvent evArea) {
        int result = -1;
        // With fewer than two pointers, or without multi-touch support, the result is -1 and no
        // pinch is reported.
        if (hasMultiTouch && evArea.getPointerCount() >= 2) {
            // マルチタッチ
            float density = context.getResources().getDisplayMetrics().density;
            // Dividing by density converts pixels to dp. For example, density 2 with a 200 px
            // horizontal gap and no vertical gap gives 100.
            float x = (evArea.getX(1) - evArea.getX(0)) / density;
            float y = (evArea.getY(1) - evArea.getY(0)) / density;
            result = Math.round((float)Math.sqrt(x * x + y * y));
        }
        return result;
    }
    
    /**
     * タッチジェスチャーから方向を判定
     *
     * @return    0:none
     *            19:上方向
     *            20:下方向
     *            21:左方向
     *            22:右方向
     *               
     * タッチジェスチャーから方向を判定します。
     */
    public static int getSwipeDirection(Context context, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int result = 0;
        float swipeV = e2.getY() - e1.getY();
        float swipeH = e2.getX() - e1.getX();
        // The faster axis picks horizontal or vertical. Equal speeds go to the vertical branch.
        if (Math.abs(velocityY) < Math.abs(velocityX)) {
            float density = context.getResources().getDisplayMetrics().density;
            // Travel under 10 dp gives 0. The direction comes from the sign of the velocity, not
            // from the sign of the displacement.
            if (Math.abs(swipeH) >= 10 * density) {
                if (velocityX > 0) {
                    result = 22;
                } else {
                    result = 21;
                }
            }
        } else {
        	float density = context.getResources().getDisplayMetrics().density;
            if (Math.abs(swipeV) >= 10 * density) {
                if (velocityY > 0) {
                    result = 20;
                } else {
                    result = 19;
                }
            }
        }
        
        return result;
    }
    
    private static boolean checkMultiTouchSupport() {
        // マルチタッチ対応しているか
        boolean result = true;
        try {
            // Looking up the pointer-indexed getX and getY is the support test, and either lookup
            // failing marks multi-touch as unavailable.
            MotionEvent.class.getMethod("getX", int.class);
            MotionEvent.class.getMethod("getY", int.class);
        } catch (SecurityException e) {
            result = false;
        } catch (NoSuchMethodException e) {
            result = false;
        }
        return result;
    }
    
}
