package tasks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.dns.DnsProfile;
import com.galneren.changer.MainActivity;

import java.util.List;
import java.util.Objects;

/**
 * Posted on the profile list once it is laid out: scrolls to the connected profile's row (else
 * the selected one, else the first) and gives it focus, so a remote's arrow keys start there.
 */
public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public RefreshRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String id = activity.getConnectedId();
        if (id == null) id = activity.store.getSelectedId();
        List profiles = activity.adapter.profiles;
        int position = 0;
        for (int i = 0; i < profiles.size(); i++) {
            if (Objects.equals(((DnsProfile) profiles.get(i)).id, id)) position = i;
        }
        RecyclerView list = activity.list;
        list.scrollToPosition(position);
        // The row is there once the list has laid out the scroll.
        final int target = position;
        list.post(() -> {
            View row = list.getLayoutManager().findViewByPosition(target);
            if (row != null) row.requestFocus();
        });
    }
}
