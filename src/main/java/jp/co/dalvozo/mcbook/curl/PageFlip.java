/*
 * Computes the geometry of a page being curled by a drag inside bounds, along with the eased touch
 * motion that drives it. A caller picks a corner with getCornerAt, feeds points through
 * resetPoints and animateTouch (which eases current toward the latest touch), then calls
 * updateCurl. updateCurl mirrors the anchor and current point into one canonical drag, solves the
 * fold there, and mirrors the results back into curlState, backState and the two shadow segments.
 * The lastFlippedX and lastFlippedY fields carry that mirroring from the curl-point helpers to the
 * end of updateCurl. getEndPoint, isFlipReady, getFlipDirection and updateCorner read the same
 * corner, spine mode and points to decide where a flip ends and when an edge drag becomes a corner
 * drag.
 */
package jp.co.dalvozo.mcbook.curl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

final class PageFlip {

	private boolean debug = false;
	/**
	 * Wall-clock time of the previous animateTouch call, used for its frame delta. It starts at 0,
	 * so a first call made without firstFrame sees a huge delta and jumps straight to the end of
	 * the ease.
	 */
	private long last_frame_time_ms_ = 0;
	/**
	 * Point the drag is measured from. calcCurlPoint compares the tip against it to choose
	 * vertical mirroring, and updateCorner moves it onto the curl tip.
	 */
	private final PointF anchor = new PointF();
	private final PointF touch = new PointF();
	private final PointF current = new PointF();
	/**
	 * from and to bound the eased motion of current. to follows every touch while from stays where
	 * the ease began, so a moving finger shifts the target mid-animation.
	 */
	private final PointF from = new PointF();
	private final PointF to = new PointF();
	/**
	 * Fraction from 0 to 1 of the 400 ms ease performed by animateTouch.
	 */
	private float progress = 0;
	private final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Mirroring chosen by calcCurlPoint or calcFoldPoint during the current updateCurl, which uses
     * both flags to map its results back out of the canonical orientation.
     */
    private boolean lastFlippedY = false;
    private boolean lastFlippedX = false;

	/**
	 * Left and Right are drags started on a side edge, the Top and Bottom variants are drags
	 * started in a corner zone, and Nowhere is a touch outside every zone. getCornerAt produces
	 * these values.
	 */
	public static enum FlipCorner {
		PageFlipFromNowhere,
		PageFlipFromLeft,
		PageFlipFromLeftTop,
		PageFlipFromLeftBottom,
		PageFlipFromRight,
		PageFlipFromRightTop,
		PageFlipFromRightBottom;
	};
	
	public static enum SpineMode {
		MCBVPageFlipFixedSpineFree,
		MCBVPageFlipFixedSpineLeft,
		MCBVPageFlipFixedSpineRight;
	}
	
	public RectF bounds;
	public boolean doublePage;
	public SpineMode spineMode = SpineMode.MCBVPageFlipFixedSpineFree;

	/**
	 * doublePage must be assigned before setBounds, because setBounds reads it to decide whether
	 * pageWidth is halved.
	 */
	public PageFlip(RectF bounds, boolean doublePage){
		
		this.doublePage = doublePage;
		
		this.setBounds(bounds);
		
		corner = FlipCorner.PageFlipFromRightBottom;
		
		cornerRatio = 0.1f;
		
		this.curlState = new CurlState();
		this.backState = new CurlState();
		this.spareStateA = new CurlState();
		this.spareStateB = new CurlState();
		
		this.shadowNear = new Segment();
		this.shadowFar = new Segment();
		this.spareSegmentA = new Segment();
		this.spareSegmentB = new Segment();
	}

	/**
	 * Outline of one folded layer filled in by updateCurl. In canonical orientation, iA_Tip is the
	 * dragged tip and iB_FoldPoint is where the fold meets the bottom edge. iC_Base is where the
	 * fold meets another edge, iD_Edge is the far end of the folded edge, and iG_ShadowEndPoint is
	 * the midpoint between fold point and edge (or base).
	 */
	public final class CurlState {
		public PointF iA_Tip = new PointF();
		public PointF iB_FoldPoint = new PointF();
		public PointF iC_Base = new PointF();
		public PointF iD_Edge = new PointF();
		public PointF iE_OffsetPoint = new PointF();
		public double iF_Angle = 0;
		public PointF iG_ShadowEndPoint = new PointF();
		public PointF iH_Direction = new PointF();
	}
	
	public final class Segment {
		public PointF start = new PointF();
		public PointF end = new PointF();
	};

	public CurlState curlState;
	public CurlState backState;
	public CurlState spareStateA;
	public CurlState spareStateB;
	public Segment shadowNear;
	public Segment shadowFar;
	public Segment spareSegmentA;
	public Segment spareSegmentB;

	public FlipCorner corner;
	float cornerRatio;
	/**
	 * Full bounds width when doublePage is set and half of it otherwise, while pageHeight is the
	 * full bounds height. Both are recomputed only by setBounds.
	 */
	float pageWidth;
	float pageHeight;

	// Difference with the y axis pointing up
	private static PointF vectorDiff(final PointF a, final PointF b) {
        // Paired with vectorSum, which undoes it: vectorSum(vectorDiff(a, b), b) gives back a, so
        // points can be turned into y-up vectors from an origin and back.
        return new PointF(a.x - b.x, -(a.y - b.y));
    }

	// Fold point for a page whose spine is fixed on the side being dragged
	private PointF calcFoldPoint(
			PointF p_tip, PointF p_O, FlipCorner corner_tmp) {
		// After the negation, flipx is true for the right-side corners and for Nowhere. The tip
		// and anchor are then reflected around p_A, the middle of the page's near edge:
		// horizontally when flipx, vertically when the tip lies above the anchor.
		boolean flipx = corner_tmp == FlipCorner.PageFlipFromLeft
				|| corner_tmp == FlipCorner.PageFlipFromLeftTop
				|| corner_tmp == FlipCorner.PageFlipFromLeftBottom;
		flipx = !flipx;
		boolean flipy = p_tip.y < p_O.y;
		PointF p_A;
		PointF p_pageCorner;
		if (!flipx) {
			p_pageCorner = new PointF(bounds.left, bounds.top + bounds.height());
			p_A = new PointF(bounds.left, bounds.top + bounds.height() / 2);
		} else {
			p_pageCorner = new PointF(bounds.left + pageWidth, bounds.top
					+ bounds.height());
			p_A = new PointF(bounds.left + pageWidth, bounds.top
					+ bounds.height() / 2);
		}
		PointF p_vecO = vectorDiff(p_O, p_A);
		PointF p_vecTip = vectorDiff(p_tip, p_A);
		if (flipx) {
			p_vecO.x = -p_vecO.x;
			p_vecTip.x = -p_vecTip.x;
		}
		if (flipy) {
			p_vecO.y = -p_vecO.y;
			p_vecTip.y = -p_vecTip.y;
		}
		p_O = vectorSum(p_vecO, p_A);
		p_tip = vectorSum(p_vecTip, p_A);
		PointF p_vecRight = vectorDiff(p_O, p_pageCorner);
		p_vecRight.x = 0;
		PointF p_vecBTmp = vectorSum(p_vecRight, p_pageCorner);
		p_vecBTmp = vectorDiff(p_tip, p_vecBTmp);
		PointF p_vecAP = vectorDiff(p_tip, p_pageCorner);
		// B is placed along the bottom edge from the page corner, using the tip's offset from the
		// edge point at the anchor's height and the tip's height above the page corner. A zero
		// horizontal offset drops the correction term instead of dividing by zero.
		float B_x = Math.abs(p_vecBTmp.x) == 0 ? 0 : Math.abs(p_vecBTmp.y)
				* Math.abs(p_vecAP.y) / Math.abs(p_vecBTmp.x);
		float p_B_x = Math.abs(p_vecBTmp.x) - B_x;
		PointF p_vecB = new PointF(p_B_x, 0);
		// Keeps the fold point on the page, between the page corner and one pageWidth from it.
		if (p_vecB.x < 0)
			p_vecB.x = 0;
		if (p_vecB.x > pageWidth)
			p_vecB.x = pageWidth;
		PointF p_B = vectorSum(p_vecB, p_pageCorner);
		PointF p_vecFoldBTip = vectorDiff(p_tip, p_B);
		// Twice the angle from B to the tip, stepped out by the width left beyond B, gives the
		// returned point. With B at the page corner the step is a full pageWidth.
		double angle2 = Math.atan2(p_vecFoldBTip.y, p_vecFoldBTip.x);
		angle2 *= 2;
		double cosout = pageWidth - p_vecB.x;
		PointF out = new PointF((float) (cosout * Math.cos(angle2)),
				(float) (cosout * Math.sin(angle2)));
		out = vectorSum(out, p_B);

		if (flipx)
			out.x -= pageWidth;
		// Recorded so that updateCurl mirrors its results the same way.
		lastFlippedY = flipy;
		lastFlippedX = flipx;
		return out;
	}

	/**
	 * Reflects across the vertical and/or horizontal centre line of bounds, so applying it twice
	 * with the same flags restores the point. For example, with left 0 and width 800, x 100
	 * becomes 700.
	 */
	private PointF mirrorPoint(PointF p, boolean flipy, boolean flipx) {
		float x = p.x;
		if (flipx)
			x = bounds.left + (bounds.width() - (p.x - bounds.left));
		float y = p.y;
		if (flipy)
			y = bounds.top + (bounds.height() - (p.y - bounds.top));
		PointF out = new PointF(x, y);
		return out;
	}

	// Sum with the y axis pointing up
	private static PointF vectorSum(final PointF a, final PointF b) {
        return new PointF(a.x + b.x, b.y - a.y);
    }
	
    /**
     * Maps the anchor and current point into one canonical drag, records the mirroring used, and
     * returns the tip in that orientation. A side-edge drag on a fixed spine's own side is handed
     * to calcFoldPoint instead.
     */
    private PointF calcCurlPoint(
			PointF p_tip, PointF p_O, FlipCorner corner_tmp) {
		boolean isCorner = (corner_tmp == FlipCorner.PageFlipFromLeft || corner_tmp == FlipCorner.PageFlipFromRight) ? false
				: true;
		boolean flipx = corner_tmp == FlipCorner.PageFlipFromLeft
				|| corner_tmp == FlipCorner.PageFlipFromLeftTop
				|| corner_tmp == FlipCorner.PageFlipFromLeftBottom;
		if (spineMode == SpineMode.MCBVPageFlipFixedSpineLeft
				&& corner_tmp == FlipCorner.PageFlipFromLeft)
			return calcFoldPoint(p_tip, p_O, corner_tmp);
		if (spineMode == SpineMode.MCBVPageFlipFixedSpineRight
				&& corner_tmp == FlipCorner.PageFlipFromRight)
			return calcFoldPoint(p_tip, p_O, corner_tmp);
		// With a spine fixed on the other side, horizontal mirroring is inverted relative to the
		// free-spine case.
		if ((spineMode == SpineMode.MCBVPageFlipFixedSpineLeft && flipx)
				|| (spineMode == SpineMode.MCBVPageFlipFixedSpineRight && !flipx))
			flipx = !flipx;
		boolean flipy;
		if (isCorner) {
			flipy = (corner_tmp == FlipCorner.PageFlipFromLeftTop || corner_tmp == FlipCorner.PageFlipFromRightTop);
		} else {
			// A side-edge drag has no corner, so vertical mirroring depends on whether the finger
			// is below the anchor.
			flipy = (p_tip.y > p_O.y);
		}
		PointF p_O_tmp = mirrorPoint(p_O, flipy, flipx);
		PointF p_tip_tmp = mirrorPoint(p_tip, flipy, flipx);
		PointF out;
		if (isCorner) {
			out = new PointF(p_tip_tmp.x, p_tip_tmp.y);
		} else {
			// For a side-edge drag, the offset length is the anchor's height above the bounds
			// bottom. It is applied at angle 2a − 3π/2, where a is the angle from the right-edge
			// point at the anchor's height to the tip. The result lies left of and below the tip
			// by the absolute components.
			PointF p_O_internal = new PointF(bounds.left + bounds.width(),
					bounds.top + bounds.height());
			PointF p_vecO_O_internal = vectorDiff(p_O_tmp,
					p_O_internal);
			p_vecO_O_internal.x = 0;
			PointF p_TFoldLook = vectorSum(p_vecO_O_internal,
					p_O_internal);
			PointF p_vecTFoldLook = vectorDiff(
					p_tip_tmp, p_TFoldLook);
			double angleTFoldLook = Math
					.atan2(p_vecTFoldLook.y, p_vecTFoldLook.x);
			double angleLook = angleTFoldLook
					- (Math.PI - angleTFoldLook + Math.PI / 2);
			float outx = (float) (p_vecO_O_internal.y * Math.cos(angleLook));
			outx = (float) Math.abs(outx);
			float outy = (float) (p_vecO_O_internal.y * Math.sin(angleLook));
			outy = (float) Math.abs(outy);
			out = new PointF(outx, outy);
			out.x = p_tip_tmp.x - out.x;
			out.y = p_tip_tmp.y + out.y;
		}
		lastFlippedY = flipy;
		lastFlippedX = flipx;
		return out;
	}

	/**
	 * Idle means touch still matches anchor, as right after resetPoints.
	 */
	private boolean isIdle() {
		if (anchor.equals(touch))
			return true;
		return false;
	}

    /**
     * Target the tip animates to when a flip finishes. x depends on drag side, spine mode,
     * doublePage and direction; y is the top or bottom edge for corner drags and the anchor's
     * height for edge drags. Nowhere takes the right-side branch. For example, with left 0, width
     * 800, free spine and a right-side drag, forward ends at x 0 and backward at 800.
     */
    public final PointF getEndPoint(boolean forward) {
       PointF p_toPoint = new PointF();
       float f_x, f_y;
	   switch (corner) {
	       case PageFlipFromLeft:
	       case PageFlipFromLeftTop:
	       case PageFlipFromLeftBottom:
	           if (doublePage && spineMode == SpineMode.MCBVPageFlipFixedSpineLeft
	                   && corner != FlipCorner.PageFlipFromLeft) {
				   if( debug ) Log.d("FlipForm : ", "Left-2P");
	               if (forward) {
	                   f_x = bounds.left + bounds.width();
	               } else {
	                   f_x = bounds.left - bounds.width();
	               }
	           } else if (spineMode == SpineMode.MCBVPageFlipFixedSpineRight) {
				   if( debug ) Log.d("FlipForm : ", "Right-Back");
	               if (forward) {
	                   f_x = bounds.left + (bounds.width() * 2);
	               } else {
	                   f_x = bounds.left;
	               }
	           } else {
				   if( debug ) Log.d("FlipForm : ", "Left-Other");
	               if (forward) {
	                   f_x = bounds.left + bounds.width();
	               } else {
	                   f_x = bounds.left;
	               }
	           }
	           break;

	       default:
	           if (doublePage && spineMode == SpineMode.MCBVPageFlipFixedSpineRight
	                   && corner != FlipCorner.PageFlipFromRight) {
				   if( debug ) Log.d("FlipForm : ", "Right-2P");
	               if (forward) {
	                   f_x = bounds.left;
	               } else {
	                   f_x = bounds.left + bounds.width() * 2;
	               }
	           } else if (spineMode == SpineMode.MCBVPageFlipFixedSpineLeft) {
				   if( debug ) Log.d("FlipForm : ", "Right-Next");
	               if (forward) {
	                   f_x = bounds.left - bounds.width();
	               } else {
	                   f_x = bounds.left + bounds.width();
	               }
	           } else {
				   if( debug ) Log.d("FlipForm : ", "Right-Other");
	               if (forward) {
	                   f_x = bounds.left;
	               } else {
	                   f_x = bounds.left + bounds.width();
	               }
	           }
	           break;
	   }
	   p_toPoint.x = f_x;
	
	   switch (corner) {
	       case PageFlipFromLeftTop:
	       case PageFlipFromRightTop:
	           f_y = bounds.top;
	           break;
	
	       case PageFlipFromLeftBottom:
	       case PageFlipFromRightBottom:
	           f_y = bounds.top + bounds.height();
	           break;
	
	       default:
	           f_y = anchor.y;
	           break;
	   }
	   p_toPoint.y = f_y;
	
	   if( debug ) Log.d("EndPoint : ", "x=" + p_toPoint.x + ":y=" + p_toPoint.y);
	   return p_toPoint;
	}

	

    /**
     * Solves the fold for the current point in canonical orientation, stores the layers and
     * shadows, then mirrors everything back. The fold line is the perpendicular bisector of the
     * bounds corner and the tip, so the corner lands on the tip.
     */
    public final void updateCurl() {

        PointF p_G;
        // Cleared before calcCurlPoint records this call's mirroring.
        this.lastFlippedY = false;
        this.lastFlippedX = false;
        PointF p_tip = calcCurlPoint(current, anchor, corner);

        PointF p_pageCorner;

        // The tip is limited around the page's bottom corner: bounds.left in double-page mode, or
        // left plus pageWidth otherwise.
        if (doublePage) {
            p_pageCorner = new PointF(bounds.left, bounds.top
                    + pageHeight);
        } else {
            p_pageCorner = new PointF(bounds.left + pageWidth,
                    bounds.top + pageHeight);
        }

        PointF p_vecTip = vectorDiff(p_tip, p_pageCorner);
        
        double ang = Math.atan2(p_vecTip.y, p_vecTip.x);

        // Scaling by the tip's own angle makes the two checks below pull a too-distant tip onto
        // the circle of radius pageWidth. For example, with pageWidth 400, a tip vector of (-600,
        // 0) becomes (-400, 0).
        float max_x = (float) (pageWidth * Math.cos(ang));
        float max_y = (float) (pageWidth * Math.sin(ang));

        PointF p_MaxVecTip = new PointF(max_x, max_y);

        // Keep the tip within one page width of the page corner
        if (Math.abs(p_vecTip.x) > Math.abs(p_MaxVecTip.x)) {
            p_vecTip.x = p_MaxVecTip.x;
        }
        if (Math.abs(p_vecTip.y) > Math.abs(p_MaxVecTip.y)) {
            p_vecTip.y = p_MaxVecTip.y;
        }
        p_tip = vectorSum(p_vecTip, p_pageCorner);

        // A negative y-up component means the tip is below the page's bottom edge on screen, and
        // only then is the second limit applied.
        if (p_vecTip.y < 0.0f) {
            // Keep the tip within the page diagonal measured from the top corner
            PointF p_O;
            if (doublePage) {
                p_O = new PointF(bounds.left, bounds.top);
            } else {
                p_O = new PointF(bounds.left + pageWidth, bounds.top);
            }

            float width = (float) Math.sqrt(pageWidth * pageWidth + pageHeight
                    * pageHeight);

            PointF p_vecTipO = vectorDiff(p_tip, p_O);

            double angleTipO = Math.atan2(p_vecTipO.y, p_vecTipO.x);

            PointF p_vecMaxTipO;

            p_vecMaxTipO = new PointF(
                    (float) (width * Math.cos(angleTipO)),
                    (float) (width * Math.sin(angleTipO)));

            PointF p_TipMax = vectorSum(p_vecMaxTipO, p_O);

            p_TipMax = vectorDiff(p_TipMax, p_pageCorner);

            if (Math.abs(p_vecTip.x) > Math.abs(p_TipMax.x)) {
                p_vecTip.x = p_TipMax.x;
            }
            if (Math.abs(p_vecTip.y) > Math.abs(p_TipMax.y)) {
                p_vecTip.y = p_TipMax.y;
            }

            p_tip = vectorSum(p_vecTip, p_pageCorner);
        }

        PointF p_boundsCorner = new PointF(bounds.left + bounds.width(),
                bounds.top + bounds.height());

        // Half of the corner-to-tip vector, so G is the midpoint between the corner and the tip,
        // in y-up coordinates from the bounds corner.
        PointF p_vecRight = vectorDiff(p_tip, p_boundsCorner);
        p_vecRight.x /= 2;
        p_vecRight.y /= 2;
        p_G = new PointF(p_vecRight.x, p_vecRight.y);

        float f_GK;
        // B is where the perpendicular bisector through G meets the bottom edge: solving (x −
        // Gx)·Gx − Gy·Gy = 0 gives x = Gx + Gy²/Gx. For example, tip vector (-100, 40) gives G
        // (-50, 20), f_GK -8 and B.x -58, which is 58 from both the corner and the tip. Gx of 0
        // puts B at the corner.
        if (p_G.x == 0) {
            f_GK = 0;
        } else {
            f_GK = p_G.y * p_G.y / p_G.x;
        }

        PointF p_vecB = new PointF(p_G.x + f_GK, 0);

        PointF p_DE = vectorSum(p_G, p_boundsCorner);
        PointF p_B = vectorSum(p_vecB, p_boundsCorner);
        PointF p_vecBTip = vectorDiff(p_tip, p_B);

        // D is one pageHeight from the tip, perpendicular to the B-to-tip direction, marking the
        // far end of the tip's folded edge.
        double f_BD_tangen = Math.atan2(p_vecBTip.y, p_vecBTip.x);
        double angle = f_BD_tangen - Math.PI / 2;

        
        PointF p_D;
        // When the angle is exactly -3π/2, D is placed straight above the tip by pageHeight
        // without going through cos and sin.
        if (angle == -Math.PI / 2 * 3) {
            p_D = new PointF(p_tip.x, p_tip.y - pageHeight);
        } else {
            p_D = new PointF(
                    p_tip.x + (float) (pageHeight * Math.cos(angle)),
                    p_tip.y - (float) (pageHeight * Math.sin(angle)));
        }

        
        PointF p_DB = vectorDiff(p_DE, p_B);
        PointF p_DO = vectorDiff(p_B, p_boundsCorner);

        
        float f_bk;
        // K is where the fold line through B and G meets the right bounds edge: the slope
        // |DB.y|/|DB.x| times the horizontal gap from B to that edge. A vertical fold line gives 0
        // instead of dividing by zero.
        if (Math.abs(p_DB.x) == 0) {
            f_bk = 0;
        } else {
            f_bk = Math.abs(p_DO.x) * Math.abs(p_DB.y) / Math
                    .abs(p_DB.x);
        }

        PointF p_K = new PointF(0, f_bk);
        p_K = vectorSum(p_K, p_boundsCorner);

        float f_bl;
        // Horizontal run of the fold line over one pageHeight. L and R are B shifted that far left
        // and right on the top edge.
        if (p_DB.y == 0) {
            f_bl = 0;
        } else {
            f_bl = Math.abs(p_DB.x) * pageHeight / Math.abs(p_DB.y);
        }
        PointF p_L = new PointF(p_B.x - f_bl, bounds.top);
        PointF p_R = new PointF(p_B.x + f_bl, bounds.top);

        int method = 0;
        // If D falls right of the bounds, only a corner triangle is folded (method 1), with base K
        // on the right edge and the edge point collapsed onto the tip. Otherwise the base is R
        // when D is above the top edge and L when it is not.
        if (p_D.x > bounds.left + bounds.width()) {
            
            this.curlState.iA_Tip.set(p_tip);
            this.curlState.iB_FoldPoint.set(p_B);
            this.curlState.iC_Base.set(p_K);
            this.curlState.iD_Edge.set(p_tip);
            method = 1;
        } else {
            if (p_D.y < bounds.top) {
                
                this.curlState.iA_Tip.set(p_tip);
                this.curlState.iB_FoldPoint.set(p_B);
                this.curlState.iC_Base.set(p_R);
            } else {
                
                this.curlState.iA_Tip.set(p_tip);
                this.curlState.iB_FoldPoint.set(p_B);
                this.curlState.iC_Base.set(p_L);
            }
            this.curlState.iD_Edge.set(p_D);
        }
        final double twoPi = 2 * Math.PI;
        // Rotation of the curl layer derived from the fold angle. Each flipped axis below replaces
        // it with 2π minus itself.
        curlState.iF_Angle = twoPi - (angle - twoPi / 4);
        this.curlState.iE_OffsetPoint.set(0, -pageHeight);
        this.curlState.iH_Direction.set(0, 1);
        // vectorSum(vectorDiff(B, A), A) is just B, so the shadow end point works out to the
        // midpoint of B and D. When method is 1, the zero vector leaves C unchanged and it becomes
        // the midpoint of B and C.
        PointF iABDir = vectorDiff( this.curlState.iB_FoldPoint, this.curlState.iA_Tip );
        PointF iCDDir = (method!=0) ? new PointF(0,0) : vectorDiff( this.curlState.iD_Edge, this.curlState.iC_Base );
        PointF AKtmp = vectorSum( iABDir, this.curlState.iA_Tip );
        PointF iCD_AKDir = vectorDiff( vectorSum( iCDDir, this.curlState.iC_Base ), AKtmp);
        iCD_AKDir = new PointF( iCD_AKDir.x/2, iCD_AKDir.y/2 );
        iCD_AKDir = vectorSum( iCD_AKDir, AKtmp );
        this.curlState.iG_ShadowEndPoint = iCD_AKDir;
        this.backState.iF_Angle = 0;
        this.backState.iE_OffsetPoint.set(0,0);
        this.backState.iH_Direction.set(0,0);
        // The back layer shares the fold point and base, starts at the bounds bottom-right corner,
        // and ends at the top-right corner unless only a corner triangle is folded.
        this.backState.iA_Tip.set(bounds.left + bounds.width(), bounds.top + bounds.height());
        this.backState.iB_FoldPoint.set(this.curlState.iB_FoldPoint);
        this.backState.iC_Base.set(this.curlState.iC_Base);
        if( method!=0 ){
            this.backState.iD_Edge.set(this.backState.iA_Tip);
        }else{
            this.backState.iD_Edge.set(bounds.left + bounds.width(), bounds.top);
        }
        iABDir = vectorDiff( this.backState.iB_FoldPoint, this.backState.iA_Tip );
        iCDDir = (method!=0) ? new PointF(0,0) : vectorDiff( this.backState.iD_Edge, this.backState.iC_Base );
        AKtmp = vectorSum( iABDir, this.backState.iA_Tip );
        iCD_AKDir = vectorDiff( vectorSum( iCDDir, this.backState.iC_Base ), AKtmp);
        iCD_AKDir = new PointF( iCD_AKDir.x/2, iCD_AKDir.y/2 );
        iCD_AKDir = vectorSum( iCD_AKDir, AKtmp );
        this.backState.iG_ShadowEndPoint = iCD_AKDir;
        // Both shadows start at the midpoint G and run toward the tip, the far one half way and
        // the near one a quarter. The round trip through vectorDiff and vectorSum means the
        // division scales the screen offset.
        PointF shadowSegmentA = vectorDiff( p_tip, p_DE );
        shadowSegmentA = new PointF( shadowSegmentA.x/2, shadowSegmentA.y/2 );
        PointF shadowSegmentB = vectorSum(shadowSegmentA, p_DE);
        this.shadowFar.start = p_DE;
        this.shadowFar.end = shadowSegmentB;
        this.shadowNear.start = p_DE;
        shadowSegmentA = vectorDiff( p_tip, p_DE );
        shadowSegmentA = new PointF( shadowSegmentA.x/4, shadowSegmentA.y/4 );
        shadowSegmentB = vectorSum(shadowSegmentA, p_DE);
        this.shadowNear.end = shadowSegmentB;
        // A horizontal mirror shifts the curl offset left by one page, sets its direction x to 1
        // and reflects the angle. A vertical mirror zeroes the offset's and direction's y and
        // reflects the angle again.
        if( lastFlippedX ){
            this.curlState.iE_OffsetPoint.x -= pageWidth;
            this.curlState.iH_Direction.x += 1;
            this.curlState.iF_Angle = twoPi - curlState.iF_Angle;
        }
        if( lastFlippedY ){
            this.curlState.iE_OffsetPoint.y = 0;
            this.curlState.iH_Direction.y = 0;
            this.curlState.iF_Angle = twoPi - curlState.iF_Angle;
        }
        // Mirroring is self-inverse, so the same flags return each point to the real drag side.
        // mirrorPoint builds new objects, so these fields are replaced rather than updated in
        // place.
        if( lastFlippedY || lastFlippedX ){
            boolean flipy = lastFlippedY;
            boolean flipx = lastFlippedX;
            
            this.curlState.iA_Tip = this.mirrorPoint( this.curlState.iA_Tip, flipy, flipx);
            this.curlState.iB_FoldPoint = this.mirrorPoint( this.curlState.iB_FoldPoint, flipy, flipx);
            this.curlState.iC_Base = this.mirrorPoint( this.curlState.iC_Base, flipy, flipx);
            this.curlState.iD_Edge = this.mirrorPoint( this.curlState.iD_Edge, flipy, flipx);
            this.curlState.iG_ShadowEndPoint = this.mirrorPoint( this.curlState.iG_ShadowEndPoint, flipy, flipx );
            this.backState.iA_Tip = this.mirrorPoint( this.backState.iA_Tip, flipy, flipx);
            this.backState.iB_FoldPoint = this.mirrorPoint( this.backState.iB_FoldPoint, flipy, flipx);
            this.backState.iC_Base = this.mirrorPoint( this.backState.iC_Base, flipy, flipx);
            this.backState.iD_Edge = this.mirrorPoint( this.backState.iD_Edge, flipy, flipx);
            this.backState.iG_ShadowEndPoint = this.mirrorPoint( this.backState.iG_ShadowEndPoint, flipy, flipx );
            this.shadowFar.start = this.mirrorPoint( this.shadowFar.start, flipy, flipx );
            this.shadowFar.end = this.mirrorPoint( this.shadowFar.end, flipy, flipx );
            this.shadowNear.start = this.mirrorPoint( this.shadowNear.start, flipy, flipx );
            this.shadowNear.end = this.mirrorPoint( this.shadowNear.end, flipy, flipx );
            this.spareSegmentA.start = this.mirrorPoint( this.spareSegmentA.start, flipy, flipx );
            this.spareSegmentA.end = this.mirrorPoint( this.spareSegmentA.end, flipy, flipx );
        }
    }

	/**
	 * Stores the given rect itself, so later changes to it move bounds but not pageWidth or
	 * pageHeight until setBounds runs again.
	 */
	public final void setBounds(RectF mrect) {
		this.bounds = mrect;
		pageWidth = bounds.width();
		pageHeight = bounds.height();
		
		if ( !doublePage ) {
			pageWidth /= 2;
		}
	}

	/**
	 * Collapses every tracked point onto one position and restarts the ease, leaving the flip idle
	 * until touch moves.
	 */
	public final void resetPoints(PointF point) {
		anchor.set(point.x, point.y);
		touch.set(point.x, point.y);
		current.set(point.x, point.y);
		from.set(point.x, point.y);
		to.set(point.x, point.y);
		progress = 0;
	}

	/**
	 * Records the touch as the target. On firstFrame, current snaps to it and true is returned.
	 * Otherwise the ease advances by elapsed time over 400 ms through a decelerate curve,
	 * returning false once it completes.
	 */
	public final boolean animateTouch(PointF point, boolean firstFrame) {
		touch.set(point.x, point.y);
		to.set(point.x, point.y);
		long now = System.currentTimeMillis();
		long dt = now - last_frame_time_ms_;
		last_frame_time_ms_ = now;

		if (firstFrame) {
			current.x = touch.x;
			current.y = touch.y;
			from.set(point.x, point.y);
			progress = 0;
		} else {
			// For example, 100 ms elapsed adds 0.25. At progress 0.5 the decelerate curve gives t
			// = 0.75, placing current three quarters of the way from from to to.
			progress += dt / 400.f;
			if (progress > 1.0f)
				progress = 1.0f;

			final float t = this.interpolator.getInterpolation(progress);
			current.x = from.x * (1 - t) + to.x * t;
			current.y = from.y * (1 - t) + to.y * t;

			if (progress >= 1.0f)
				return false;
		}
		return true;
	}


	/**
	 * Hit zones reach cornerRatio of pageWidth and pageHeight in from each edge, with left tested
	 * before right and top before bottom. For example, a single page with bounds 800 by 1000 at
	 * the origin has pageWidth 400, giving zones x < 40 and x > 760, and y < 100 or y > 900.
	 */
	public final FlipCorner getCornerAt(PointF p) {

		boolean in_left = p.x < bounds.left + pageWidth
				* cornerRatio;
		boolean in_right = p.x > bounds.right - pageWidth
				* cornerRatio;
		boolean in_top = p.y < bounds.top + pageHeight
				* cornerRatio;
		boolean in_bottom = p.y > bounds.bottom
				- pageHeight * cornerRatio;

		if (in_left && in_top)
			return FlipCorner.PageFlipFromLeftTop;


		if (in_left && in_bottom)
			return FlipCorner.PageFlipFromLeftBottom;

		if (in_left)
			return FlipCorner.PageFlipFromLeft;

		if (in_right && in_top)
			return FlipCorner.PageFlipFromRightTop;

		if (in_right && in_bottom)
			return FlipCorner.PageFlipFromRightBottom;

		if (in_right)
			return FlipCorner.PageFlipFromRight;

		return FlipCorner.PageFlipFromNowhere;
	}

	/**
	 * Ready once the touch has moved a quarter pageWidth in from the starting side, or while idle.
	 * Both fixed-spine cases apply the same test as a single page, while a double page with a free
	 * spine is ready only when idle.
	 */
	public final boolean isFlipReady() {

		if (isIdle())
			return true;

		if (doublePage) {

			if (spineMode == SpineMode.MCBVPageFlipFixedSpineLeft) {
				switch (corner) {
				case PageFlipFromLeft:
				case PageFlipFromLeftTop:
				case PageFlipFromLeftBottom:
					if (touch.x > bounds.left + pageWidth / 4)
						return true;
					break;
				default:
					if (touch.x < bounds.left + bounds.width() - pageWidth / 4)
						return true;
					break;
				}
			} else if (spineMode == SpineMode.MCBVPageFlipFixedSpineRight) {
				switch (corner) {
				case PageFlipFromLeft:
				case PageFlipFromLeftTop:
				case PageFlipFromLeftBottom:
					if (touch.x > bounds.left + pageWidth / 4)
						return true;
					break;
				default:
					if (touch.x < bounds.left + bounds.width() - pageWidth / 4)
						return true;
					break;
				}
			}

		} else {

			switch (corner) {
			case PageFlipFromLeft:
			case PageFlipFromLeftTop:
			case PageFlipFromLeftBottom:
				if (touch.x > bounds.left + pageWidth / 4)
					return true;
				break;

			default:
				if (touch.x < bounds.left + bounds.width() - pageWidth / 4)
					return true;
				break;
			}
		}
		return false;
	}

	/**
	 * Collapses the corner variants onto the side they started from.
	 */
	public final FlipCorner getFlipDirection() {

		if (corner == FlipCorner.PageFlipFromNowhere)
			return FlipCorner.PageFlipFromNowhere;

		if (corner == FlipCorner.PageFlipFromRight
				|| corner == FlipCorner.PageFlipFromRightTop
				|| corner == FlipCorner.PageFlipFromRightBottom)
			return FlipCorner.PageFlipFromRight;

		return FlipCorner.PageFlipFromLeft;

	}

	/**
	 * Turns a side-edge drag into a corner drag on the same side: the top corner when current is
	 * below the anchor, the bottom otherwise. A double page does this only on the side opposite a
	 * fixed spine and never with a free spine; a single page does it on both sides. Returns
	 * whether the corner changed.
	 */
	public final boolean updateCorner() {
		boolean flip = true;
		FlipCorner new_corner = FlipCorner.PageFlipFromLeft;
		if (doublePage) {
			if (spineMode == SpineMode.MCBVPageFlipFixedSpineLeft) {
				switch (corner) {
				case PageFlipFromRight:
					new_corner = current.y > anchor.y ? FlipCorner.PageFlipFromRightTop
							: FlipCorner.PageFlipFromRightBottom;
					break;

				default:
					flip = false;
					break;
				}
			} else if (spineMode == SpineMode.MCBVPageFlipFixedSpineRight) {
				switch (corner) {
				case PageFlipFromLeft:
					new_corner = current.y > anchor.y ? FlipCorner.PageFlipFromLeftTop
							: FlipCorner.PageFlipFromLeftBottom;
					break;
				default:
					flip = false;
					break;
				}
			} else {
				flip = false;
			}
		} else {
			switch (corner) {
			case PageFlipFromLeft:
			        new_corner = current.y > anchor.y ? FlipCorner.PageFlipFromLeftTop
					: FlipCorner.PageFlipFromLeftBottom;
				break;

			case PageFlipFromRight:
				new_corner = current.y > anchor.y ? FlipCorner.PageFlipFromRightTop
						: FlipCorner.PageFlipFromRightBottom;
				break;

			default:
				flip = false;
			}
		}


		if (flip) {
			corner = new_corner;
			// Restarts the tracked points from the last computed tip, so updateCurl must have run
			// first for the new anchor to match the curl.
			resetPoints(curlState.iA_Tip);
		}
		return flip;
	}

}
