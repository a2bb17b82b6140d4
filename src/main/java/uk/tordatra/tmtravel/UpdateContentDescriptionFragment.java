package uk.tordatra.tmtravel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one update in full: its title and body. It is added on top of the updates list, so its
 * layout is opaque and takes the touches meant for it.
 */
public class UpdateContentDescriptionFragment extends Fragment {

    /**
     * The title and body travel in the arguments Bundle, which survives fragment recreation.
     */
    public static UpdateContentDescriptionFragment newInstance(String title, String content) {
        UpdateContentDescriptionFragment fragment = new UpdateContentDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated against the container so the layout keeps its match_parent size and covers the
        // list underneath.
        View view = inflater.inflate(R.layout.update_content_description_fragment, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.updateDescriptionTitle);
        TextView contentView = (TextView) view.findViewById(R.id.updateDescriptionContent);

        Bundle args = getArguments();
        titleView.setText(args.getString("title"));
        contentView.setText(args.getString("content"));

        return view;
    }
}
