/*
 * Map of picking baskets that highlights the current basket and resets the previous one. Basket
 * views are looked up by the resource name "pickingBasketMap" plus the position, so position 3
 * resolves the id pickingBasketMap3.
 */
package com.dalnetia.janis.picking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;

public class Chocolate extends LinearLayout {

    private Context context;

    public Chocolate(Context context) {
        this(context, null);
    }

    public Chocolate(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        inflate(context, R.layout.round_chocolate, this);
    }

    public void deactivateBasket(int position) {
        Utils.setBackground
            (findViewById(getResources().getIdentifier("pickingBasketMap" + position, "id", context.getPackageName())),
                ContextCompat.getDrawable(context, R.drawable.chocolate_border));
    }

    public void activateBasket(int position, int previousBasketPosition) {
        // The previous basket gets its border drawable back before the new one is painted blue.
        // The counter then shows the zero-based position plus one, so position 0 is shown as "1".
        deactivateBasket(previousBasketPosition);

        findViewById(getResources().getIdentifier("pickingBasketMap" + position, "id", context.getPackageName()))
            .setBackgroundColor(ContextCompat.getColor(context, R.color.multipickingBasketsBlue));

        ((TextView)findViewById(R.id.currentPos)).setText("" + (position + 1));
    }
}
