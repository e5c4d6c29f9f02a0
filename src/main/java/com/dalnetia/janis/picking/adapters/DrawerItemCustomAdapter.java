/*
 * Builds the navigation drawer rows from DrawerItem data, inflating a new row on every call
 * without reusing convertView. Each row shows the item's icon and name, and a subtitle that is
 * hidden when the subtitle is null. The row is tagged with the item's type. For the Scandit
 * manual-activation item, the subtitle is rewritten from a shared preference at every bind, so the
 * text follows the current setting.
 */
package com.dalnetia.janis.picking.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.DrawerItem;
import com.dalnetia.janis.picking.utils.SharedPrefs;

import java.util.List;

public class DrawerItemCustomAdapter extends ArrayAdapter<DrawerItem> {
    Context mContext;
    int layoutResourceId;
    List<DrawerItem> data = null;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, List<DrawerItem> data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View listItem = inflater.inflate(layoutResourceId, parent, false);

        ImageView imageViewIcon = listItem.findViewById(R.id.imageViewIcon);
        TextView textViewName = listItem.findViewById(R.id.textViewName);
        TextView textViewSubtitle = listItem.findViewById(R.id.drawerItemSubtitle);

        DrawerItem folder = data.get(position);

        // The preference is read on each bind, so the row reflects a changed setting the next time
        // the list redraws.
        boolean scanditEnabled = SharedPrefs.getBoolean(getContext(), "scandit_manual_activation");

        // The type 5 subtitle is written to the model before this row's text is set. A true
        // preference selects drawer_scanditOn, as in OrderSummary's drawer.
        if(folder.type == DrawerItem.TYPE_SCANDIT_MANUAL_ACTIVATION){
            folder.setSubtitle(scanditEnabled ? getContext().getString(R.string.drawer_scanditOn) : getContext().getString(R.string.drawer_scanditOff));
        }

        imageViewIcon.setBackgroundResource(folder.icon);
        textViewName.setText(folder.name);
        textViewSubtitle.setVisibility(folder.subtitle == null ? View.GONE : View.VISIBLE);
        textViewSubtitle.setText(folder.subtitle == null ? "" : folder.subtitle);
        // The row carries its item type as its tag, readable through getTag().
        listItem.setTag(folder.type);



        return listItem;
    }

}
