/*
 * Lists related rounds in a RecyclerView, each row showing a title built from the round's id, its
 * name and its status. The adapter keeps the given list without copying it. Each view holder
 * inflates its own row, and setView fills it when the row is bound to a position.
 */
package com.dalnetia.janis.picking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.RelatedRound;

import java.util.List;

public class RelatedRoundsAdapter extends RecyclerView.Adapter<RelatedRoundsAdapter.RelatedRoundViewHolder> {


    private final Context context;
    /**
     * Held by reference, so changes the caller makes to this list appear once the adapter is
     * notified.
     */
    private final List<RelatedRound> relatedRounds;

    public RelatedRoundsAdapter(Context context, List<RelatedRound> relatedRounds) {
        this.relatedRounds = relatedRounds;
        this.context = context;
    }

    @Override
    public RelatedRoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RelatedRoundViewHolder(context, parent);
    }

    @Override
    public void onBindViewHolder(RelatedRoundViewHolder holder, int position) {
        holder.setView(relatedRounds.get(position));
    }

    @Override
    public int getItemCount() {
        return relatedRounds.size();
    }


    static class RelatedRoundViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleTextView;
        private final TextView sectorsTextView;
        private final TextView statusTextView;
        private final Context context;


        RelatedRoundViewHolder(Context context, ViewGroup parentView) {
            // Inflated against the parent without attaching it, because RecyclerView attaches the
            // item view itself.
            super(LayoutInflater.from(context).inflate(R.layout.related_round_item, parentView, false));
            this.context = context;
            this.titleTextView = itemView.findViewById(R.id.related_round_title);
            this.sectorsTextView = itemView.findViewById(R.id.related_round_sectors);
            this.statusTextView = itemView.findViewById(R.id.related_round_status);
        }

        public void setView(RelatedRound relatedRound) {
            // The round's id is passed as the argument of the relatedRoundTitle string resource.
            this.titleTextView.setText(context.getString(R.string.relatedRoundTitle, relatedRound.getId()));
            this.sectorsTextView.setText(relatedRound.getName());
            this.statusTextView.setText(relatedRound.getStatus());
            // The activated state follows the picked flag, so the status view's styling can change
            // with it.
            this.statusTextView.setActivated(relatedRound.isPicked());
        }
    }
}
