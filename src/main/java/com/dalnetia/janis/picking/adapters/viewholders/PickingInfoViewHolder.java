/*
 * Shows a titled checkbox row. Tapping anywhere on the row flips the checkbox and sends the row's
 * title to the Listener, while setData sets both title and state from outside.
 */
package com.dalnetia.janis.picking.adapters.viewholders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;

public class PickingInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private final TextView textView;
  private final CheckBox checkbox;
  private final Listener listener;

  public PickingInfoViewHolder(Listener listener, View itemView) {
    super(itemView);

    textView = itemView.findViewById(R.id.picking_info_text);
    checkbox = itemView.findViewById(R.id.picking_info_checkbox);
    this.listener = listener;

    itemView.setOnClickListener(this);
  }

  public void setData(String title, boolean isChecked) {
    textView.setText(title);
    checkbox.setChecked(isChecked);
  }

  @Override
  public void onClick(View view) {
    checkbox.setChecked(!checkbox.isChecked());
    // The displayed title is the only value passed on, so the listener can't tell apart rows that
    // share a title.
    listener.onItemClicked(textView.getText().toString());
  }

  public interface Listener {
    void onItemClicked(String actionName);
  }
}
