/*
 * Paints the coachmark overlay fresh on every frame from the builder's current target rect,
 * radius, colours and text. It turns each finished touch into a target tap or an overlay tap on
 * the callback. The default callback closes the view on either tap and logs only for the target.
 * close detaches the view and then reports the dismissal.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-screen coachmark: the screen is covered with the outer colour except for a circle around
 * the target, and the title and body are written below the target (above it when the target is in
 * the lower half). Colours come from the builder as CoachmarkBuilder.applyFlow fills it: the outer
 * colour, the target ring, the title text and the body text.
 */
public class CoachmarkView extends View {
    public CoachmarkBuilder builder;
    public CoachmarkCallback callback;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public TextPaint bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public static class CoachmarkCallback {
        public void onOverlayClicked(CoachmarkView view) {
            view.close(false);
        }

        public void onTargetClicked(CoachmarkView view) {
            view.close(true);
        }

        public void onDismissed(CoachmarkView view, boolean shouldLogAction) {
        }
    }

    public CoachmarkView(Activity activity, ViewGroup decorView, ViewGroup contentRoot, CoachmarkBuilder builder, CoachmarkCallback callback) {
        super(activity);
        this.builder = builder;
        this.callback = callback;
        // A software layer lets the CLEAR paint erase this view's own pixels, so the circle
        // becomes a hole onto the screen beneath.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The ring is drawn as a 2 dp outline, not a filled disc.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CoachmarkUtils.dpToPx(activity, 2));
    }

    public boolean isDisplayed() {
        return isAttachedToWindow();
    }

    public void close(boolean shouldLogAction) {
        ((ViewGroup) getParent()).removeView(this);
        callback.onDismissed(this, shouldLogAction);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect target = builder.getTargetRect();
        Integer outer = builder.getOuterColor(getContext());
        // Without an outer colour, the cover is black at alpha 220 of 255.
        canvas.drawColor(outer == null ? Color.argb(220, 0, 0, 0) : outer);
        canvas.drawCircle(target.exactCenterX(), target.exactCenterY(), builder.circleRadius, clearPaint);
        Integer ring = builder.getRingColor(getContext());
        if (ring != null) {
            paint.setColor(ring);
            canvas.drawCircle(target.exactCenterX(), target.exactCenterY(), builder.circleRadius, paint);
        }

        int margin = CoachmarkUtils.dpToPx(getContext(), 24);
        // Text spans the width less a 24 dp margin on each side, and never goes below 0.
        int width = Math.max(0, getWidth() - 2 * margin);
        StaticLayout title = textLayout(builder.title, titlePaint, builder.getTitleSize(getContext()), builder.getTitleTextColor(getContext()), builder.titleTextAlpha, builder.titleTypeface, width);
        StaticLayout body = textLayout(builder.body, bodyPaint, builder.getBodySize(getContext()), builder.getBodyTextColor(getContext()), builder.bodyTextAlpha, builder.bodyTypeface, width);
        int textHeight = title.getHeight() + margin / 2 + body.getHeight();
        // When the target is in the upper half, the text starts one margin below the circle;
        // otherwise its bottom ends one margin above it. With a height of 2000, centre y 400,
        // radius 100 and a 63 px margin, top is 563.
        float top = target.exactCenterY() < getHeight() / 2f
                ? target.exactCenterY() + builder.circleRadius + margin
                : target.exactCenterY() - builder.circleRadius - margin - textHeight;
        canvas.save();
        canvas.translate(margin, top);
        title.draw(canvas);
        // The body starts half a margin under the title.
        canvas.translate(0, title.getHeight() + margin / 2f);
        body.draw(canvas);
        canvas.restore();
    }

    public StaticLayout textLayout(CharSequence text, TextPaint textPaint, int size, Integer color, float alpha, Typeface typeface, int width) {
        textPaint.setTextSize(size);
        // A missing colour falls back to white, and the alpha set next replaces the colour's own,
        // so 0.8 gives 204.
        textPaint.setColor(color == null ? Color.WHITE : color);
        textPaint.setAlpha((int) (alpha * 255));
        textPaint.setTypeface(typeface);
        // Lines wrap at the given width, with builder.lineSpacing as the line height multiplier.
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, builder.lineSpacing)
                .build();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so nothing reaches the app below, and only the finger lift
        // decides the tap.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        Rect target = builder.getTargetRect();
        double distance = Math.hypot(event.getX() - target.exactCenterX(), event.getY() - target.exactCenterY());
        // A lift within circleRadius of the target centre counts as a target tap, and anywhere
        // else counts as the overlay.
        if (distance <= builder.circleRadius) {
            callback.onTargetClicked(this);
        } else {
            callback.onOverlayClicked(this);
        }
        return true;
    }
}
