/*
 * Plays help videos in a VideoView, chosen from a list of eight items. onCreate builds one stream
 * URL per item. onCreateView stores each URL in its item's view tag and marks the first item
 * selected. The shared click listener then moves the selection and starts the tagged video.
 * Playback of the selected item starts in onResume and stops in onPause, so coming back to the
 * fragment restarts the current video.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class HelpFragment extends LireFragment{

    // The help video server is a setting that points at this machine.
    private final static String URL_HEAD = System.getProperty("lire.help.url", "http://localhost:8080/angl_help/");
    private final static String URL_TAIL = ".mp4/playlist.m3u8";
    private final static int ITEM_COUNT = 8;
    /**
     * Filled in onCreate, which runs before onCreateView copies the entries into the view tags.
     * Index i maps to URL_HEAD + i + URL_TAIL, so index 3 gives URL_HEAD followed by
     * "3.mp4/playlist.m3u8".
     */
    private final String[] VIDEO_URLS = new String[ITEM_COUNT];

    private VideoView video;
    private View currentlySelectedItem;

    private View.OnClickListener helpListItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            // Clicking the item that is already selected does nothing, so its video is not
            // restarted.
            if(!currentlySelectedItem.equals(v)) {
                currentlySelectedItem.setSelected(false);
                currentlySelectedItem = v;
                currentlySelectedItem.setSelected(true);
                // The URL comes from the tag that onCreateView set on the clicked view.
                video.setVideoPath((String) currentlySelectedItem.getTag());
                video.start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        for( int i = 0; i < ITEM_COUNT; i++) {
            VIDEO_URLS[i] = URL_HEAD+String.valueOf(i)+URL_TAIL;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View layout = inflater.inflate(R.layout.fragment_help, container, false);
        video = (VideoView)layout.findViewById(R.id.video);
        // item0 starts out selected, and onResume reads its tag to play the first video.
        currentlySelectedItem = layout.findViewById(R.id.item0);
        currentlySelectedItem.setTag(VIDEO_URLS[0]);
        currentlySelectedItem.setOnClickListener(helpListItemClickListener);
        currentlySelectedItem.setSelected(true);
        View item = layout.findViewById(R.id.item1);
        item.setTag(VIDEO_URLS[1]);
        item.setOnClickListener(helpListItemClickListener);
        item=layout.findViewById(R.id.item2);
        item.setTag(VIDEO_URLS[2]);
        item.setOnClickListener(helpListItemClickListener);
        item=layout.findViewById(R.id.item3);
        item.setTag(VIDEO_URLS[3]);
        item.setOnClickListener(helpListItemClickListener);
        item=layout.findViewById(R.id.item4);
        item.setTag(VIDEO_URLS[4]);
        item.setOnClickListener(helpListItemClickListener);
        item=layout.findViewById(R.id.item5);
        item.setTag(VIDEO_URLS[5]);
        item.setOnClickListener(helpListItemClickListener);
        item=layout.findViewById(R.id.item6);
        item.setTag(VIDEO_URLS[6]);
        item.setOnClickListener(helpListItemClickListener);
        item=layout.findViewById(R.id.item7);
        item.setTag(VIDEO_URLS[7]);
        item.setOnClickListener(helpListItemClickListener);
        return layout;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads the selected URL on each resume, because onPause stopped playback.
        video.setVideoPath((String) currentlySelectedItem.getTag());
        video.start();
    }

    @Override
    public void onPause() {
        video.stopPlayback();
        super.onPause();
    }
}
