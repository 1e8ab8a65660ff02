/*
 * Binds DnsProfile rows for a RecyclerView. onCreateViewHolder inflates item_profile, and the
 * Holder looks up its three text views once. onBindViewHolder fills them from the profile at that
 * position and marks the row whose id equals selectedId. Clicks and long clicks hand the bound
 * profile to the two Function1 callbacks. profiles and selectedId are public and mutable, so the
 * caller must notify the adapter after changing them before the rows redraw.
 */
package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dns.DnsProfile;
import com.galneren.changer.R;
import kotlin.jvm.functions.Function1;
import util.CollectionUtils;

import java.util.List;
import java.util.Objects;

/** Rows of profiles; the row of selectedId is marked (activated). */
public final class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.Holder> {
    public List profiles;
    public String selectedId;
    public final Function1 onClick;
    public final Function1 onLongClick;

    public ProfileAdapter(List profiles, Function1 onClick, Function1 onLongClick) {
        this.profiles = profiles;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DnsProfile profile = (DnsProfile) profiles.get(position);
        holder.name.setText(profile.name);
        holder.servers.setText(CollectionUtils.joinToString(profile.getServers(), "  ·  ", null, null, null, 62));
        holder.description.setText(profile.description);
        // Objects.equals lets a null selectedId match nothing but a null id. The listeners are set
        // on every bind because a holder is reused for other positions.
        holder.itemView.setActivated(Objects.equals(profile.id, selectedId));
        holder.itemView.setOnClickListener(v -> onClick.invoke(profile));
        // The callback's result is cast to Boolean and tells the view whether the long click was
        // consumed.
        holder.itemView.setOnLongClickListener(v -> (Boolean) onLongClick.invoke(profile));
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView servers;
        public final TextView description;

        public Holder(View view) {
            super(view);
            name = view.findViewById(R.id.text_name);
            servers = view.findViewById(R.id.text_servers);
            description = view.findViewById(R.id.text_description);
        }
    }
}
