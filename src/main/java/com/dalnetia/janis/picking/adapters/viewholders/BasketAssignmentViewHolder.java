/*
 * RecyclerView holder for one basket code shown in a TextView, where a finger lifted over the
 * right-hand compound drawable asks the Listener to remove that basket. bind stores the row
 * position as a keyed tag, and the touch handler reads it back to tell the listener which row to
 * remove.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;

public class BasketAssignmentViewHolder extends RecyclerView.ViewHolder {

    public BasketAssignmentViewHolder(View itemView, final Listener listener) {
        super(itemView);
        final TextView textView = (TextView) itemView;
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming the down event is what makes the view receive the matching up event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // A release over the right compound drawable removes the basket
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Worked example: width 500, drawable width 48, right padding 16 and drawable
                    // padding 8 give 428. A release at view x 428 or more removes the basket.
                    int rightDrawableX = textView.getWidth() - textView.getCompoundDrawables()[2].getBounds().width() - textView.getPaddingRight() - textView.getCompoundDrawablePadding();
                    if (event.getX() >= rightDrawableX) {
                        // The position comes from the tag written in bind, so bind must run before
                        // the first touch.
                        listener.removeBasketCode(((Integer)textView.getTag(R.id.TAG_POSITION)).intValue());
                        return true;
                    }
                }
                // Other events, and releases left of the drawable, fall through to the view's
                // normal handling.
                return false;
            }
        });
    }

    public void bind(String basket, int position){
        ((TextView)itemView).setText(basket);
        itemView.setTag(R.id.TAG_POSITION, position);
    }

    public interface Listener {
        void removeBasketCode(int position);
    }


}
