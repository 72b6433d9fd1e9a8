/*
 * Lists servers in a RecyclerView with a name, a note, a network logo and a START/STOP toggle.
 * onBindViewHolder derives the toggle text and background from isConnected. It overrides them with
 * an UNLOCK ALL state for matching servers when the user type or reseller status calls for it, and
 * picks the logo from the server's network code. A toggle tap flips the label locally and reports
 * the position and an action code to the ServerCheckedChangedListener. The list is held by
 * reference and replaced through addData or setData.
 */
package com.cyrilia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilia.Application;
import com.cyrilia.R;
import com.cyrilia.model.Server;
import com.utils.UserDefaults;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    ArrayList<Server> servers;
    ServerCheckedChangedListener listener;
    Activity activity;
    /**
     * Controls whether the network logo is visible in every row; set once in the constructor.
     */
    boolean showFlags = false;


    public ServerListAdapter(Activity activity, ArrayList<Server> servers, boolean showFlags, ServerCheckedChangedListener listener) {
        this.servers = servers;
        this.activity = activity;
        this.listener = listener;
        this.showFlags = showFlags;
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
     * True only when a purchase alert is due and the user status equals "3"; reads a fresh
     * UserDefaults built from the activity.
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
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Server server = servers.get(position);

        holder.serverName.setText(server.ipName);
        holder.serverNote.setText(server.note);

        // Connected shows STOP on the red background, disconnected shows START on the default one.
        if (server.isConnected) {
            holder.switchButton.setText("STOP");
            holder.switchButton.setBackground(activity.getResources().getDrawable(R.drawable.switch_indicator_background_red));
        } else {
            holder.switchButton.setText("START");
            holder.switchButton.setBackground(activity.getResources().getDrawable(R.drawable.switch_indicator_background));
        }
        UserDefaults userDefaults = new UserDefaults(Application.getInstance().getApplicationContext());
        // Overrides the toggle for servers whose ip contains "8.8." when the user type equals "3"
        // or isResellerPinExpired holds. The click handler then sees neither START nor STOP and
        // reports action 3. These defaults come from the Application context, while
        // isResellerPinExpired uses the activity.
        if (server.ip.contains("8.8.") && (userDefaults.getUserType().equals("3") || isResellerPinExpired())) {
            holder.switchButton.setText("UNLOCK ALL");
            holder.switchButton.setBackground(activity.getResources().getDrawable(R.drawable.switch_indicator_background_orange));
        }

        // Visibility and image are set separately, so a logo is chosen even when hidden; every
        // bind sets both, so a recycled row never keeps an older row's state.
        if (showFlags) {
            holder.flagImage.setVisibility(View.VISIBLE);
        } else {
            holder.flagImage.setVisibility(View.GONE);
        }

        // Any network value other than 1 or 2 gets the no_image drawable.
        if (server.network == 1) {
            holder.flagImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.etisalat));
        } else if(server.network == 2) {
            holder.flagImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.du));
        }else {
            holder.flagImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_image));
        }
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Action codes: START becomes STOP and sends 1, STOP becomes START and sends
                    // 2, and any other text, such as UNLOCK ALL, sends 3 unchanged. With no
                    // listener a tap does nothing.
                    if (holder.switchButton.getText().equals("START")) {
                        holder.switchButton.setText("STOP");
                        holder.switchButton.setBackground(activity.getResources().getDrawable(R.drawable.switch_indicator_background_red));
                        listener.onServerChanged(position, 1);
                    } else if (holder.switchButton.getText().equals("STOP")) {
                        holder.switchButton.setText("START");
                        holder.switchButton.setBackground(activity.getResources().getDrawable(R.drawable.switch_indicator_background));
                        listener.onServerChanged(position, 2);
                    } else {
                        listener.onServerChanged(position, 3);
                    }


                }
            }
        });


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.servers, parent, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView serverName, switchButton, serverNote;
        ImageView flagImage;

        public ViewHolder(View itemView) {
            super(itemView);
            serverName = itemView.findViewById(R.id.server_name);
            serverNote = itemView.findViewById(R.id.server_note);
            switchButton = itemView.findViewById(R.id.sw_connect);
            flagImage = itemView.findViewById(R.id.flag);
        }
    }

    /**
     * pos is the bind-time adapter position; action is 1, 2 or 3 from the toggle's click handler.
     */
    public interface ServerCheckedChangedListener {
        void onServerChanged(int pos, int action);
    }

    /**
     * Swaps the list reference without clearing the old list, then refreshes all rows.
     */
    public void setData(ArrayList<Server> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }
}
