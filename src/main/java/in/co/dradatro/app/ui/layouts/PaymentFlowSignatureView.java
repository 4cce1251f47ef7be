/*
 * Collects every finger stroke into one Path. A touch down starts a new subpath, and each move or
 * up adds a line to the touch point and redraws. getSignatureBitmap renders that path onto a white
 * bitmap the size of the view, and compressSignatureBitmapToPNG encodes it. clear empties the path
 * and the drawn flag together.
 */
package in.co.dradatro.app.ui.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * The pad the card holder signs on: the finger's strokes are drawn as one path, which is handed
 * on as a bitmap or as PNG bytes.
 */
public class PaymentFlowSignatureView extends View {

    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * Set by the first move or up after a down. A plain tap (down then up) also sets it, because
     * up adds a line.
     */
    private boolean somethingDrawn = false;

    public PaymentFlowSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // Returning true on down is what makes Android deliver the following move and up
                // events to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                somethingDrawn = true;
                invalidate();
                return true;
            // Other actions, such as cancel, are not consumed and add nothing to the path.
            default:
                return false;
        }
    }

    public boolean isSomethingDrawn() {
        return somethingDrawn;
    }

    /**
     * The strokes drawn so far, black on white, at the pad's size.
     */
    public Bitmap getSignatureBitmap() {
        // Bitmap.createBitmap throws on a zero width or height, so a view not yet laid out yields
        // a 1x1 white bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public byte[] compressSignatureBitmapToPNG() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the bytes.
        getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public void clear() {
        // Resets the path and the flag together, so isSomethingDrawn is false until the next
        // stroke.
        path.reset();
        somethingDrawn = false;
        invalidate();
    }
}
