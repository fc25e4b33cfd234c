/*
 * Handles touches on link text in a TextView. Pressing on a URLSpan selects it, paints a
 * background highlight over it and notifies an optional listener, and lifting the finger removes
 * the highlight. Touches away from a link, and all other actions, go to LinkMovementMethod, and
 * key-up events are always reported as unhandled.
 */
package app.core;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkHighlightMovementMethod extends LinkMovementMethod {
    /**
     * One span object is reused, so setting it again moves the highlight, and a single removeSpan
     * call clears it.
     */
    private final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(0xFFACE0F4);
    private final Class linkClass = URLSpan.class;

    private OnLinkClickListener listener;

    public void setOnLinkClickListener(OnLinkClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean canSelectArbitrarily()
    {
        return true;
    }

    @Override
    public boolean onKeyUp(TextView widget,Spannable buffer, int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent( TextView widget, Spannable buffer, MotionEvent event )
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN)
        {
            // The touch point is converted to text coordinates by subtracting padding and adding
            // scroll, then to a character offset through the layout's line and horizontal
            // position.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // Spans are looked up at that single offset, so only links covering the touched
            // character match.
            Object[] objs = buffer.getSpans(off, off, linkClass);
            if (objs.length == 0) {
                return super.onTouchEvent(widget, buffer, event);
            }
            else if (action == MotionEvent.ACTION_DOWN )
            {
                // The first span found sets the selection, and each URLSpan found then highlights
                // that same selection and notifies the listener, once per span.
                Selection.setSelection(buffer,
                        buffer.getSpanStart(objs[0]),
                        buffer.getSpanEnd(objs[0]));
                for (Object obj : objs){
                    if (obj instanceof URLSpan) {
                        final URLSpan clickedSpan = (URLSpan)obj;
                        int selectionStart = Selection.getSelectionStart(widget.getText());
                        int selectionEnd = Selection.getSelectionEnd(widget.getText());
                        Spannable wordtoSpan = (Spannable)widget.getText();
                        wordtoSpan.setSpan(highlightSpan, selectionStart, selectionEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        widget.setText(wordtoSpan);

                        if (listener != null) {
                            listener.onLinkClick(widget, clickedSpan);
                        }
                    }
                }
            }
            else if (action == MotionEvent.ACTION_UP )
            {
                Spannable wordtoSpan = (Spannable)widget.getText();
                wordtoSpan.removeSpan(highlightSpan);
                widget.setText(wordtoSpan);
            }
            // Returning false for a press or lift on a link leaves the event unconsumed.
            return false;
        }
        else
        {
            return super.onTouchEvent(widget, buffer, event);
        }


    }

    public interface OnLinkClickListener {
        void onLinkClick(TextView textView, URLSpan item);

    }
}
