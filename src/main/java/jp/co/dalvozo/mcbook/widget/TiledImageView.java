/*
 * Draws a large image as a pyramid of tile grids, where each tile at level n+1 covers a 2×2 block
 * of level n, and picks a level from the target zoom. updateRunnable, posted after each transform,
 * marks tiles far off screen, queues wanted tiles of the current level by squared distance from
 * the view center, and starts a background thread that gets bitmaps from the subclass's
 * decodeTile. setTileBitmap stores each result and lets overlapping tiles of other levels fade
 * out, while fadeRunnable steps tile alphas every 50 ms and frees faded bitmaps. onDraw paints
 * coarse levels first, so finer tiles cover them. The tiles array is the shared lock, and
 * columnCounts, rowCounts and levelScales must hold one entry per level before tiles is non-null.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.LinkedList;
import java.util.ListIterator;

public abstract class TiledImageView extends ZoomScrollView {
    
    /**
     * One grid cell; tiles[level] is flat, indexed y * columnCounts[level] + x.
     */
    static final class Tile {
        public Bitmap bitmap;
        public Bitmap fadingBitmap;
        /**
         * 1 while queued, loading or shown at the current level; 2 once more than a tile's size
         * outside the view; 0 otherwise, which lets a loaded bitmap fade out.
         */
        public int state;
        /**
         * Fade level 0–255: raised while state is 1, lowered otherwise, and used as the paint
         * alpha in onDraw.
         */
        public int alpha;
        public TileKey key;
        
        Tile() {
            bitmap = null;
            fadingBitmap = null;
            state = 0;
            alpha = 0;
            key = null;
        }
    }
    
    /**
     * Identifies what decodeTile must produce; rect is in the level's own pixel units, as
     * updateRunnable divides it by levelScales[level].
     */
    protected static final class TileKey {
        final int level;
        final int indexX;
        final int indexY;
        final float scale;
        final Rect rect;
        
        public TileKey(int level, int indexX, int indexY, float scale, Rect rect) {
            this.level = level;
            this.indexX = indexX;
            this.indexY = indexY;
            this.scale = scale;
            // Copied so later changes to the caller's Rect cannot move this key.
            this.rect = new Rect(rect);
        }
        
        
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ level=").append(level);
            sb.append(", indexX=").append(indexX);
            sb.append(", indexY=").append(indexY);
            sb.append(", scale=").append(scale);
            sb.append(", rect=").append(rect);
            sb.append(" }");
            return sb.toString();
        }
        
    }
    
    /**
     * Queue entry; updateRunnable puts the flat tile index into indexX, and loadRunnable uses it
     * as such.
     */
    static final class TileLoadRequest {
        final int level;
        final int indexX;
        /**
         * Squared pixel distance of the tile center from the view center; smaller loads first.
         */
        final int priority;
        
        public TileLoadRequest(int level, int indexX, int priority) {
            this.level = level;
            this.indexX = indexX;
            this.priority = priority;
        }
    }
    
    private final Paint paint = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Level chosen by the last update; -1 until then, which makes every queued load skip and reset
     * its tile.
     */
    private int currentLevel = -1;
    
    int tileWidth = 256;
    int tileHeight = 256;
    float baseScale = 2.0f;
    float minScale = 0.25f;
    int maxScaleLevel = 4;
    Tile[][] tiles = null;
    int[] columnCounts = null;
    int[] rowCounts = null;
    float[] levelScales = null;
    
    /**
     * Ordered by ascending priority; guarded by its own lock, separate from tiles.
     */
    private LinkedList<TileLoadRequest> loadQueue = new LinkedList();
    /**
     * Set to null by the worker when it finds the queue empty, so the next update creates a new
     * thread.
     */
    private Thread loadThread = null;
    
    private final Runnable loadRunnable = new Runnable() {
        // Worker loop: reads the head without removing it and removes it only after handling, so a
        // request stays queued while its tile decodes; synchronized on the runnable, so
        // overlapping runs take turns.
        @Override
        public final synchronized void run()
        {
            while (true)
            {
                TileLoadRequest request = null;
                
                synchronized (loadQueue)
                {
                    if (loadQueue.size() > 0) {
                        request = loadQueue.getFirst();
                    } else {
                        // Cleared under the queue lock so an update adding work right after this
                        // sees null and starts a new thread.
                        loadThread = null;
                    }
                }
                
                if (request != null)
                {
                    final int index = request.indexX;
                    final Tile tile = tiles[request.level][index];
                    // Decodes only if the tile still belongs to the current level and is still
                    // wanted; otherwise a stale state 1 is reset to 0 so a later update can queue
                    // it again.
                    if ((request.level == currentLevel) && (tile.state == 1))
                    {
                        boolean hasBitmap = false;
                        if (tile.bitmap != null) {
                            hasBitmap = true;
                        }
                        
                        if (!hasBitmap)
                        {
                            // Decoding runs outside the tiles lock, so drawing and updates
                            // continue meanwhile; a null result leaves the tile without a bitmap
                            // in state 1.
                            Bitmap bitmap = decodeTile(tile.key);
                            if (bitmap != null) {
                                setTileBitmap(tile.key, bitmap);
                            }
                        }
                        
                    }
                    else
                    {
                        synchronized (tiles)
                        {
                            if (tile.state == 1) {
                                tile.state = 0;
                            }
                        }
                    }
                    
                    synchronized (loadQueue)
                    {
                        loadQueue.remove(request);
                    }
                }
                else
                {
                    // Queue drained: for each loaded tile of the current level, lets overlapping
                    // tiles of other levels fade, covering any that missed that step when their
                    // load finished.
                    synchronized (tiles)
                    {
                        if ((currentLevel >= 0) && (currentLevel < tiles.length))
                        {
                            for (int index = 0; index < tiles[currentLevel].length; index++) {
                                if (tiles[currentLevel][index].bitmap != null) {
                                    getCharAt(currentLevel, index);
                                }
                            }
                        }
                    }
                    
                    break;
                }
            }
        }
    };
    
    /**
     * One animation step, re-posted every 50 ms while any alpha changed and stopping by itself
     * once all tiles are settled.
     */
    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (tiles == null) {
                return;
            }
            
            synchronized (tiles)
            {
                boolean animate = false;
                
                for (int level = tiles.length - 1; level >= 0; level--) {
                    for (int y = 0; y < rowCounts[level]; y++) {
                        for (int x = 0; x < columnCounts[level]; x++) {
                            int index = columnCounts[level] * y + x;
                            Tile tile = tiles[level][index];
                            if (tile.bitmap != null)
                            {
                                if (tile.state == 1)
                                {
                                    if (tile.alpha < 255)
                                    {
                                        // Fade-in from 0 takes four steps: 67, 134, 201, then 268
                                        // clamped to 255, at which point the old fadingBitmap is
                                        // dropped.
                                        tile.alpha += 67;
                                        if (tile.alpha >= 255)
                                        {
                                            tile.alpha = 255;
                                            if (tile.fadingBitmap != null) {
                                                tile.fadingBitmap = null;
                                            }
                                        }
                                        
                                        animate = true;
                                    }
                                }
                                else
                                {
                                    if (tile.alpha > 0)
                                    {
                                        // A tile far off screen disappears at once; others fade
                                        // out by 33 per step, about eight steps from 255.
                                        if (tile.state == 2) {
                                            tile.alpha = 0;
                                        } else {
                                            tile.alpha -= 33;
                                        }
                                        
                                        animate = true;
                                    }
                                    
                                    if (tile.alpha <= 0)
                                    {
                                        tile.alpha = 0;
                                        // Once alpha hits 0 the bitmap is recycled and cleared, so
                                        // a later view of this tile needs a fresh decode.
                                        tile.bitmap.recycle();
                                        tile.bitmap = null;
                                        if (tile.fadingBitmap != null) {
                                            tile.fadingBitmap = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } 
                
                if (animate)
                {
                    startAnimation();
                    postDelayed(this, 50L);
                }
            }
        }
    };
    
    /**
     * Reruns the layout of wanted tiles for the current scroll and zoom; onTransformChanged and
     * setVisibleRects post it with a delay, and onWindowVisibilityChanged posts it at once.
     */
    private final Runnable updateRunnable = new Runnable() {
        
        @Override
        public final void run()
        {
            if (tiles == null) {
                return;
            }
            
            synchronized (tiles)
            {
                // Drops any further pending copies, so a burst of posted updates leads to a single
                // run.
                removeCallbacks(this);
                
                int right = getWidth();
                int bottom = getHeight();
                PointF scrollPos = getScrollPos();
                int scrollX = Math.round(scrollPos.x);
                int scrollY = Math.round(scrollPos.y);
                float scale = getScale();
                float destScale = getDestScale();
                
                // Doubles destScale / baseScale until it reaches 0.6, e.g. destScale 0.5 with
                // baseScale 2: 0.25 → 0.5 → 1.0, giving level 2; then clamped to the coarsest
                // level.
                int level = 0;
                float scaleValue = destScale / baseScale;
                while (scaleValue < 0.6f)
                {
                    level++;
                    scaleValue *= 2.0f;
                }
                
                if (level > tiles.length - 1) {
                    level = tiles.length - 1;
                }
                
                currentLevel = level;
                
                for (level = tiles.length - 1; level >= 0; level--) {
                    for (int index = 0; index < tiles[level].length; index++)
                    {
                        Tile tile = tiles[level][index];
                        Rect tileRect = tile.key.rect;
                        
                        // Places the tile's level rect on screen: content position is rect /
                        // levelScales[level], then times the current scale, minus the scroll.
                        int tileLeft = Math.round(tileRect.left * scale / levelScales[level]) - scrollX;
                        int tileTop = Math.round(tileRect.top * scale / levelScales[level]) - scrollY;
                        int tileRight = Math.round(tileRect.right * scale / levelScales[level]) - scrollX;
                        int tileBottom = Math.round(tileRect.bottom * scale / levelScales[level]) - scrollY;
                        
                        dstRect.set(tileLeft, tileTop, tileRight, tileBottom);
                        // Uses one tile width or height as margin, so tiles just beyond the edge
                        // keep their state and are not dropped.
                        if ((dstRect.right < -tileWidth) || (dstRect.left >= right + tileWidth) || (dstRect.bottom < -tileHeight) || (dstRect.top >= bottom + tileHeight)) {
                            tile.state = 2;
                        } else if (tile.state == 2) {
                            tile.state = 0;
                        }
                        
                        // Only tiles of the chosen level are requested; other levels keep what
                        // they have until getCharAt lets them fade.
                        if ((level == currentLevel) && (tile.state == 0))
                        {
                            int deltaX = Math.abs(getWidth() / 2 - (int)dstRect.centerX());
                            int deltaY = Math.abs(getHeight() / 2 - (int)dstRect.centerY());
                            int priority = deltaX * deltaX + deltaY * deltaY;
                            
                            synchronized (tiles)
                            {
                                if (tile.state != 1)
                                {
                                    tile.state = 1;
                                }
                            }
                            
                            synchronized (loadQueue)
                            {
                                TileLoadRequest element = null;
                                
                                TileLoadRequest request = new TileLoadRequest(level, index, priority);
                                
                                // Keep the queue ordered by distance from the view center
                                ListIterator<TileLoadRequest> iterator = loadQueue.listIterator();
                                // Inserts before the first entry with a larger priority, so equal
                                // priorities keep arrival order, e.g. [10, 50] plus 30 gives [10,
                                // 30, 50].
                                while (iterator.hasNext())
                                {
                                    element = iterator.next();
                                    if (request.priority < element.priority) {
                                        iterator.previous();
                                        break;
                                    }
                                }
                                
                                iterator.add(request);
                                
                                // Reuses the existing thread object when one is set and only
                                // starts it if it is not running.
                                if (loadThread == null) {
                                    loadThread = new Thread(loadRunnable);
                                }
                                
                                if (!loadThread.isAlive()) {
                                    loadThread.start();
                                }
                                
                            }
                        }
                    }
                }
                
                // Restarts the fade step so changed states start animating right away.
                removeCallbacks(fadeRunnable);
                post(fadeRunnable);
            }
        }
    };
    
    public TiledImageView(Context context) {
        
        super(context);
    }
    
    // Once a tile is loaded, lets the overlapping loading tiles of the other levels fade out
    private void getCharAt(int level, int index)
    {
        int columnCount = columnCounts[level];
        int rowCount = rowCounts[level];
        int indexX = index % columnCount;
        int indexY = index / columnCount;
        boolean all = true;
        int baseLevel = 2;
        
        // For each coarser level, finds the ancestor tile by dividing the column and row by
        // baseLevel (2, 4, 8 …); an ancestor in state 1 is set to 0 only when every tile it covers
        // at this level has a bitmap or is far off screen.
        for (int value = level + 1; value < tiles.length; value++)
        {
            int chartIndexX = indexX / baseLevel;
            int chartIndexY = indexY / baseLevel;
            Tile chart = tiles[value][(chartIndexY * columnCounts[value] + chartIndexX)];
            if (chart.state != 1)
            {
                baseLevel *= 2;
            }
            else
            {
                all = true;
                for (int y = chartIndexY * baseLevel; y < (chartIndexY + 1) * baseLevel; y++) {
                    for (int x = chartIndexX * baseLevel; x < (chartIndexX + 1) * baseLevel; x++) {
                        // Skips positions past the grid edge, where a coarse tile covers fewer
                        // fine tiles.
                        if ((x < columnCount) && (y < rowCount))
                        {
                            Tile image = tiles[level][(y * columnCount + x)];
                            if ((image.bitmap == null) && (image.state != 2))
                            {
                                all = false;
                                break;
                            }
                        }
                    }
                    
                    if (!all) {
                        break;
                    }
                }
                
                if (all) {
                    tiles[value][(chartIndexY * columnCounts[value] + chartIndexX)].state = 0;
                }
                
                baseLevel *= 2;
            }
        }
        
        baseLevel = 2;
        // For each finer level, sets every state 1 tile in the covered block to 0, e.g. tile (1,1)
        // at level 2 covers columns and rows 2–3 at level 1 and 4–7 at level 0.
        for (int value = level - 1; value >= 0; value--)
        {
            for (int y = indexY * baseLevel; y < (indexY + 1) * baseLevel; y++) {
                for (int x = indexX * baseLevel; x < (indexX + 1) * baseLevel; x++) {
                    if ((x < columnCounts[value]) && (y < rowCounts[value]))
                    {
                        int imageIndex = y * columnCounts[value] + x;
                        Tile image = tiles[value][imageIndex];
                        if (image.state == 1) {
                            tiles[value][imageIndex].state = 0;
                        }
                    }
                }
            }
            
            baseLevel *= 2;
        }
    }
    
    /**
     * Runs on the worker thread, outside the tiles lock; may return null, which leaves the tile
     * without a bitmap.
     */
    protected abstract Bitmap decodeTile(TileKey key);
    
    /**
     * Stores a decoded bitmap at key.indexY * columns + key.indexX with alpha 0, so it fades in,
     * then restarts the fade step.
     */
    public void setTileBitmap(TileKey key, Bitmap bitmap)
    {
        synchronized (tiles)
        {
            int index = key.indexY * columnCounts[key.level] + key.indexX;
            Tile tile = tiles[key.level][index];
            tile.bitmap = bitmap;
            tile.alpha = 0;
            // Other tiles are told to fade only if this tile is still wanted at the current level;
            // a tile of another level still keeps its bitmap.
            if ((key.level == currentLevel) && (tile.state == 1)) {
                getCharAt(key.level, index);
            }
        }
        
        removeCallbacks(fadeRunnable);
        post(fadeRunnable);
    }
    
    /**
     * Each transform posts a delayed update; updateRunnable's removeCallbacks lets only one of a
     * burst run.
     */
    @Override
    public void onTransformChanged(boolean zooming, float scale, float pivotX, float pivotY)
    {
        postDelayed(updateRunnable, 200L);
    }
    
    /**
     * Drops loaded tiles covering rects[0] at every level so they get decoded again; the old image
     * stays drawn underneath as fadingBitmap until the new one is fully faded in.
     */
    public final void setVisibleRects(Rect[] rects)
    {
        if (tiles == null) {
            return;
        }
        
        synchronized (tiles)
        {
            // With range 0 only rects[0] is read and no extra tiles are added around it.
            final int range = 0;
            
            for (int level = tiles.length - 1; level >= 0; level--)
            {
                // Tile size in content units for this level, e.g. 256 / 0.5 = 512.
                int tileWidth = Math.round(this.tileWidth / levelScales[level]);
                int tileHeight = Math.round(this.tileHeight / levelScales[level]);
                
                for (int rectIndex = 0; rectIndex <= range; rectIndex++)
                {
                    // Turns the rect into a half-open tile span, e.g. left 300 and right 700 with
                    // width 256 give columns 1 to 2, then clamps to the grid.
                    int left = rects[rectIndex].left / tileWidth - range;
                    int right = rects[rectIndex].right / tileWidth + 1 + range;
                    if (left < 0) {
                        left = 0;
                    }
                    if (right > columnCounts[level]) {
                        right = columnCounts[level];
                    }
                    int top = rects[rectIndex].top / tileHeight - range;
                    int bottom = rects[rectIndex].bottom / tileHeight + 1 + range;
                    if (top < 0) {
                        top = 0;
                    }
                    if (bottom > rowCounts[level]) {
                        bottom = rowCounts[level];
                    }
                    
                    for (int y = top; y < bottom; y++) {
                        for (int x = left; x < right; x++)
                        {
                            int index = columnCounts[level] * y + x;
                            Tile tile = tiles[level][index];
                            if (tile.state == 1)
                            {
                                tile.state = 0;
                                if (tile.bitmap != null)
                                {
                                    // Moving the bitmap out keeps the fade step from freeing it
                                    // and marks the tile as needing a decode on the next update.
                                    tile.fadingBitmap = tile.bitmap;
                                    tile.bitmap = null;
                                }
                            }
                        }
                    }
                }
            }
            
            // Queues the affected tiles again through a delayed update.
            postDelayed(updateRunnable, 200L);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (tiles == null) {
            return;
        }
        
        synchronized (tiles)
        {
            paint.reset();
            PointF scrollPos = getScrollPos();
            int scrollX = Math.round(scrollPos.x);
            int scrollY = Math.round(scrollPos.y);
            float scale = getScale();
            
            paint.setFilterBitmap(true);
            
            // Coarsest level first, so finer tiles are painted over it.
            for (int level = tiles.length - 1; level >= 0; level--) {
                for (int y = 0; y < rowCounts[level]; y++) {
                    for (int x = 0; x < columnCounts[level]; x++)
                    {
                        int tileLeft = Math.round(x * tileWidth * scale / levelScales[level]) - scrollX;
                        int tileTop = Math.round(y * tileHeight * scale / levelScales[level]) - scrollY;
                        int tileRight = Math.round((x + 1) * tileWidth * scale / levelScales[level]) - scrollX;
                        int tileBottom = Math.round((y + 1) * tileHeight * scale / levelScales[level]) - scrollY;
                        
                        // The last column and row end at the content edge instead of a full tile,
                        // so partial edge tiles are not stretched past the image.
                        if (x == columnCounts[level] - 1)
                        {
                            float contentWidth = getContentWidth();
                            tileRight = Math.round(contentWidth * scale) - scrollX;
                        }
                        
                        if (y == rowCounts[level] - 1)
                        {
                            float contentHeight = getContentHeight();
                            tileBottom = Math.round(contentHeight * scale) - scrollY;
                        }
                        
                        dstRect.set(tileLeft, tileTop, tileRight, tileBottom);
                        
                        Tile tile = tiles[level][(columnCounts[level] * y + x)];
                        // The image being replaced is drawn fully opaque beneath the new bitmap.
                        if (tile.fadingBitmap != null)
                        {
                            paint.setColor(Color.argb(255, 0, 0, 0));
                            srcRect.set(0, 0, tile.fadingBitmap.getWidth(), tile.fadingBitmap.getHeight());
                            canvas.drawBitmap(tile.fadingBitmap, srcRect, dstRect, paint);
                        }
                        if (tile.bitmap != null)
                        {
                            int alpha;
                            
                            // A fading-out tile is drawn at double its alpha, capped at 255, so it
                            // stays solid until alpha drops below 128, e.g. 100 is drawn at 200.
                            if (tile.state == 0) {
                                if (tile.alpha * 2 > 255) {
                                    alpha = 255;
                                } else {
                                    alpha = tile.alpha * 2;
                                }
                            } else {
                                alpha = tile.alpha;
                            }
                            
                            paint.setColor(Color.argb(alpha, 0, 0, 0));
                            srcRect.set(0, 0, tile.bitmap.getWidth(), tile.bitmap.getHeight());
                            canvas.drawBitmap(tile.bitmap, srcRect, dstRect, paint);
                        }
                    }
                }
            }
        }
        
        // Runs after the tiles, so the parent's drawing lands on top of them.
        super.onDraw(canvas);
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        // 0 is View.VISIBLE; when hidden, pending loads are dropped and the worker exits after its
        // current request.
        if (visibility != 0)
        {
            synchronized (loadQueue)
            {
                loadQueue.clear();
            }
        }
        else if (tiles != null)
        {
            synchronized (tiles)
            {
                for (Tile[] levelTiles : tiles) {
                    for (Tile tile : levelTiles) {
                        // Tiles left queued but never loaded are reset so the update posted below
                        // can queue them again.
                        if ((tile.state == 1) && (tile.bitmap == null)) {
                            tile.state = 0;
                        }
                    }
                }
            }
            
            post(updateRunnable);
        }
        
        super.onWindowVisibilityChanged(visibility);
    }
}
