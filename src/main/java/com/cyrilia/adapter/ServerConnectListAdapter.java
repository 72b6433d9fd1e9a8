/*
 * Shows servers as selectable rows in a RecyclerView, each with a name, a START/STOP label, a
 * check image and a background. onBindViewHolder paints a row from the server's isConnected flag.
 * A row tap flips that appearance locally, reports the row position and an action code to the
 * ServerClickChangedListener, and stores the position as the selected server in UserDefaults. The
 * server list is held by reference and replaced through addData or setData, each followed by a
 * full refresh.
 */
package com.cyrilia.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilia.R;
import com.cyrilia.model.Server;
import com.utils.UserDefaults;

import java.util.ArrayList;

public class ServerConnectListAdapter extends RecyclerView.Adapter<ServerConnectListAdapter.ViewHolder> {

    ArrayList<Server> servers = new ArrayList<>();
    ServerClickChangedListener listener;
    Activity activity;


    /**
     * Keeps the caller's list object itself rather than a copy made here, so changes to it appear
     * after a notify call.
     */
    public ServerConnectListAdapter(Activity activity, ArrayList<Server> servers, boolean showFlags, ServerClickChangedListener listener) {
        this.servers = servers;
        this.activity = activity;
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    /**
     * Clears the old list in place, which also empties it for any caller still holding it, then
     * adopts the new one; passing in the list already held leaves the adapter empty.
     */
    public void addData(ArrayList<Server> list) {
        servers.clear();
        servers = list;
        notifyDataSetChanged();
    }

    /**
     * True only when a purchase alert is due and the user status equals "3"; each call builds a
     * fresh UserDefaults from the activity.
     */
    public boolean isResellerPinExpired() {
        UserDefaults userDefaults = new UserDefaults(activity);

        if (userDefaults.shouldShowPurchaseAlert()) {
            if (userDefaults.getUserStatus().equals("3")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        Server server = servers.get(position);

        holder.serverName.setText(server.ipName);

        // A connected server shows the START label with the checked image and filled background;
        // otherwise it shows STOP, the unchecked image and the transparent background. The click
        // handler reads this label back to pick its action.
        if (server.isConnected) {
            holder.serverName.setTextColor(Color.parseColor("#ffffff"));
            holder.connectedText.setTextColor(Color.parseColor("#0855BB"));
            holder.connectedText.setText("START");
            holder.radioButton.setImageResource(R.drawable.checked);
            holder.itemLayout.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_button));
        } else {
            holder.serverName.setTextColor(Color.parseColor("#0855BB"));
            holder.connectedText.setTextColor(Color.parseColor("#ffffff"));
            holder.connectedText.setText("STOP");
            holder.itemLayout.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_button_transperent));
            holder.radioButton.setImageResource(R.drawable.unchecked);

        }

        // The listener captures the bind-time position, which is what it reports and saves.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {

                    // The action code comes from the label at tap time: STOP becomes START with
                    // action 1, START becomes STOP with action 2, and any other text sends 3
                    // without repainting. Only the row's views change here; the Server model's
                    // isConnected is not updated.
                    if (holder.connectedText.getText().equals("STOP")) {
                        holder.serverName.setTextColor(Color.parseColor("#ffffff"));
                        holder.connectedText.setTextColor(Color.parseColor("#0855BB"));
                        holder.connectedText.setText("START");
                        holder.itemLayout.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_button));
                        holder.radioButton.setImageResource(R.drawable.checked);
                        listener.onServerClick(position, 1);
                    } else if (holder.connectedText.getText().equals("START")) {
                        holder.serverName.setTextColor(Color.parseColor("#0855BB"));
                        holder.connectedText.setTextColor(Color.parseColor("#ffffff"));
                        holder.connectedText.setText("STOP");
                        holder.radioButton.setImageResource(R.drawable.unchecked);
                        holder.itemLayout.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_button_transperent));

                        listener.onServerClick(position, 2);
                    } else {
                        listener.onServerClick(position, 3);
                    }

                }
                // The selected position is saved on every tap, even when no listener is set.
                UserDefaults userDefaults = new UserDefaults(activity.getApplicationContext());
                userDefaults.setSelectedServerPos(position);
                userDefaults.save();
            }
        });


    }

    @NonNull
    @Override
    public ServerConnectListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_server_radio, parent, false);

        return new ServerConnectListAdapter.ViewHolder(view);
    }

    /**
     * Looks up the row's views once per inflated row so that binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView serverName,connectedText;
        ImageView flagImage, radioButton;
        LinearLayout itemLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            serverName = itemView.findViewById(R.id.server_name);
            connectedText = itemView.findViewById(R.id.connected_text);
            flagImage = itemView.findViewById(R.id.flag);
            radioButton = itemView.findViewById(R.id.radio_button);
            itemLayout = itemView.findViewById(R.id.list_item_layout);
        }
    }

    /**
     * pos is the adapter position captured at bind time; action is 1, 2 or 3 as chosen by the
     * row's click handler.
     */
    public interface ServerClickChangedListener {
        void onServerClick(int pos, int action);
    }

    /**
     * Replaces the list reference without clearing the old list, unlike addData.
     */
    public void setData(ArrayList<Server> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }
}
