/*
 * Shows the videos passed as the "listVideos" parcelable array argument inside a dialog that
 * reuses the video-list layout. The toolbar gets a fixed title, the current theme's toolbar colour
 * and a close icon that dismisses the dialog. A VideoAdapter shows the rows, and the empty-text
 * view appears only when there are no videos. onStart then stretches the window to full width and
 * 70% of the screen height.
 */
package unnamed;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitara.songfree.R;
import com.mitara.songfree.model.VideoObject;

import java.util.ArrayList;

// The playing queue in a dialog: a row tap plays that video
public class PlaylistDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content view is set, which DialogFragment does after
        // onCreateView. It removes the platform title bar so the toolbar serves as the header.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar_detail);
        toolbar.setTitle("Playlist");
        toolbar.setBackgroundColor(new ApiEndpoints(getActivity()).getColorTheme().getToolbarColor());
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Missing arguments and a missing list both become an empty list, so neither the adapter
        // nor the isEmpty check below ever sees null.
        ArrayList<VideoObject> videos = getArguments() == null ? null : getArguments().<VideoObject>getParcelableArrayList("listVideos");
        if (videos == null) {
            videos = new ArrayList<>();
        }
        VideoAdapter adapter = new VideoAdapter(getActivity());
        adapter.setItems(videos);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        TextView emptyText = view.findViewById(R.id.txt_empty);
        // Set once, when the view is created, from the list the dialog started with.
        emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        // The window size must be set after super.onStart(), which shows the dialog. On a screen
        // 2000 pixels tall, the window is 1400 pixels high.
        super.onStart();
        // a dialog window wraps its content: give the list most of the screen
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * 0.7f));
    }
}
