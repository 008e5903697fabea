/*
 * Draws a drop shadow under a cover in up to two nine-patch passes whose opacities trade off
 * against how selected the cover is. The first instance built loads three shadow drawables on a
 * background executor into static futures and reads their edge sizes, and every instance shares
 * them; draw() fetches the drawables through Utils.getFromFuture. Callers set mAlpha,
 * mSelectedAmount and mUse2dListShadows before draw(). mUse2dListShadows picks which pair of
 * passes runs, and flags read when the class loads can turn passes off.
 */
package com.amazon.tv.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.amazon.tv.LauncherLibrarySettings;
import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ShadowDecoration extends ViewDecoration {
    private static final String TAG = "ShadowDecoration";
    private static Future<NinePatchDrawable> sFocusedShadowFuture;
    private static Future<NinePatchDrawable> sDefaultShadowFuture;
    private static Future<NinePatchDrawable> sDefaultHomeShadowFuture;
    /**
     * Extra width and height in pixels, added to the rect's right and bottom edges when the
     * matching shadow is drawn.
     */
    private static float sDefaultShadowWidth;
    private static float sDefaultShadowHeight;
    private static float sDefaultHomeShadowWidth;
    private static float sDefaultHomeShadowHeight;
    /**
     * Read once when the class loads, so changing the settings later does not change these flags.
     */
    private static final boolean sDraw1DSelected;
    private static final boolean sDraw1DUnselected;
    private static final boolean sDraw2D;
    /**
     * Working copy of the rect, so growing its edges never changes the caller's Rect.
     */
    private Rect mBounds = new Rect();
    /**
     * Overall opacity from 0 to 255. Every pass multiplies its own alpha by mAlpha/255.
     */
    public int mAlpha;
    /**
     * Selection level. 1 gives selectedAlpha 255, and 0.5 gives 127.
     */
    public float mSelectedAmount;
    /**
     * True runs the default/home pair of passes. False runs the focused/default pair.
     */
    public boolean mUse2dListShadows;

    static {
        LauncherLibrarySettings.getInstance();
        sDraw1DSelected = LauncherLibrarySettings.getDrawSelectedShadowDecorations1D();
        LauncherLibrarySettings.getInstance();
        sDraw1DUnselected = LauncherLibrarySettings.getDrawShadowDecorations();
        LauncherLibrarySettings.getInstance();
        sDraw2D = LauncherLibrarySettings.getDrawShadowDecorations();
    }

    /**
     * The first decoration starts loading the shared shadows on a background executor and reads
     * their sizes; draw() waits for the drawables.
     */
    public ShadowDecoration(Context context) {
        // sDefaultShadowFuture stands in for all seven statics, since they are only set together
        // in this block.
        if (sDefaultShadowFuture == null) {
            final Resources resources = context.getResources();
            sFocusedShadowFuture = loadShadow(resources, R.drawable.box_art_shadow_browse_focused);
            sDefaultShadowFuture = loadShadow(resources, R.drawable.box_art_shadow_browse);
            sDefaultHomeShadowFuture = loadShadow(resources, R.drawable.box_art_shadow_home);
            sDefaultShadowWidth = resources.getDimension(R.dimen.cover_default_drop_shadow_width);
            sDefaultShadowHeight = resources.getDimension(R.dimen.cover_default_drop_shadow_height);
            sDefaultHomeShadowWidth = resources.getDimension(R.dimen.cover_default_home_drop_shadow_width);
            sDefaultHomeShadowHeight = resources.getDimension(R.dimen.cover_default_home_drop_shadow_height);
        }
    }

    /**
     * Submits the drawable load to the SHORT_LIVED executor. If the resource is not a nine-patch,
     * the cast throws inside the task.
     */
    private static Future<NinePatchDrawable> loadShadow(final Resources resources, final int id) {
        return AsyncTaskManager.getExecutor(TaskType.SHORT_LIVED).submit(new Callable<NinePatchDrawable>() {
            @Override
            public NinePatchDrawable call() {
                return (NinePatchDrawable) resources.getDrawable(id, null);
            }
        });
    }

    public final int getSelectedAlpha() {
        // Truncates toward zero, so 0.999 gives 254 and the unselected pass still draws.
        return (int) (this.mSelectedAmount * 255.0f);
    }

    @Override
    public final void draw(Canvas canvas, Rect rect) {
        // A null rect draws nothing and leaves mBounds unchanged.
        if (rect == null) {
            return;
        }
        this.mBounds.set(rect);
        // An mAlpha of 0 draws nothing. Otherwise alphaFraction maps 0..255 to 0..1; for example,
        // 128 gives about 0.502.
        if (((float) this.mAlpha) >= 1.0f) {
            float alphaFraction = ((float) this.mAlpha) / 255.0f;
            int selectedAlpha = getSelectedAlpha();
            // Fetched before the branch because the 2D selected pass and the 1D unselected pass
            // both draw it.
            NinePatchDrawable defaultShadow = (NinePatchDrawable) Utils.getFromFuture(sDefaultShadowFuture);
            if (this.mUse2dListShadows) {
                if (sDraw2D && ((float) selectedAlpha) >= 1.0f) {
                    this.mBounds.right = (int) (((float) this.mBounds.right) + sDefaultShadowWidth);
                    this.mBounds.bottom = (int) (((float) this.mBounds.bottom) + sDefaultShadowHeight);
                    defaultShadow.setBounds(this.mBounds);
                    defaultShadow.setAlpha((int) (((float) selectedAlpha) * alphaFraction));
                    defaultShadow.draw(canvas);
                    // Shrinks the edges back, so the home pass grows by its own size and not by
                    // both sizes.
                    this.mBounds.right = (int) (((float) this.mBounds.right) - sDefaultShadowWidth);
                    this.mBounds.bottom = (int) (((float) this.mBounds.bottom) - sDefaultShadowHeight);
                }
                // Both passes draw while selectedAlpha is 1..254, and their alphas add to about
                // 255*alphaFraction. For example, 100 and 155 when alphaFraction is 1.
                if (sDraw2D && ((float) selectedAlpha) <= 254.0f) {
                    this.mBounds.right = (int) (((float) this.mBounds.right) + sDefaultHomeShadowWidth);
                    this.mBounds.bottom = (int) (((float) this.mBounds.bottom) + sDefaultHomeShadowHeight);
                    NinePatchDrawable homeShadow = (NinePatchDrawable) Utils.getFromFuture(sDefaultHomeShadowFuture);
                    homeShadow.setBounds(this.mBounds);
                    homeShadow.setAlpha((int) (alphaFraction * ((float) (255 - selectedAlpha))));
                    homeShadow.draw(canvas);
                    // Returning here skips the 1D passes.
                    return;
                }
                return;
            }
            if (sDraw1DSelected && ((float) selectedAlpha) >= 1.0f) {
                NinePatchDrawable focusedShadow = (NinePatchDrawable) Utils.getFromFuture(sFocusedShadowFuture);
                // The focused shadow takes the canvas clip as its bounds, not rect. getClipBounds
                // writes into the drawable's own bounds Rect.
                canvas.getClipBounds(focusedShadow.getBounds());
                focusedShadow.setAlpha((int) (((float) selectedAlpha) * alphaFraction));
                focusedShadow.draw(canvas);
            }
            if (sDraw1DUnselected && ((float) selectedAlpha) <= 254.0f) {
                this.mBounds.right = (int) (((float) this.mBounds.right) + sDefaultShadowWidth);
                this.mBounds.bottom = (int) (((float) this.mBounds.bottom) + sDefaultShadowHeight);
                defaultShadow.setBounds(this.mBounds);
                // With selectedAlpha 100 and mAlpha 255, this pass gets alpha 155 and the focused
                // pass gets 100.
                defaultShadow.setAlpha((int) (((float) (255 - selectedAlpha)) * alphaFraction));
                defaultShadow.draw(canvas);
            }
        }
    }
}
