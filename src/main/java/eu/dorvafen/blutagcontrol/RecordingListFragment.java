package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import pl.ulmonitor.tagctl.R;

/**
 * A list fragment representing a list of Recordings. Clicking an item
 * opens its details in a {@link RecordingDetailActivity}.
 * <p/>
 * Activities containing this fragment MUST implement the {@link RecordingListCallbacks}
 * interface.
 */
public class RecordingListFragment extends ListFragment {

    /**
     * The fragment's current callback object.
     */
    private RecordingListCallbacks callbacks;

    /**
     * The current activated item position.
     */
    private int activatedPosition;

    /**
     * A dummy implementation of the {@link RecordingListCallbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static RecordingListCallbacks sDummyCallbacks = new RecordingListCallbacks() {
    };

    protected BlutagData blutag;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RecordingListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        blutag = BlutagData.getInstance();
        // The adapter is built over the list returned by getRecordings(). RecordingDetailFragment
        // indexes the same list by position.
        setListAdapter(new RecordingAdapter(blutag.getRecordings()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_recording_list, menu);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // activities containing this fragment must implement its callbacks
        if (!(activity instanceof RecordingListCallbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        // From here until onDetach, callbacks refers to the hosting activity. After onDetach it
        // refers to the dummy that does nothing.
        callbacks = (RecordingListCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // reset the active callbacks interface to the dummy implementation
        callbacks = sDummyCallbacks;
    }



    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Intent intent = new Intent(getActivity(), RecordingDetailActivity.class);
        // The extra key must match RecordingDetailFragment.ARG_POSITION, and the detail screen
        // resolves the position against the same recordings list.
        intent.putExtra(RecordingDetailFragment.ARG_POSITION, position);
        startActivity(intent);
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // activatedPosition starts at 0, not INVALID_POSITION, so it is saved unless it was set
        // invalid.
        if (activatedPosition != ListView.INVALID_POSITION)
            outState.putInt("activated_position", activatedPosition);
    }


    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row instead of checking a new one.
        if (position == ListView.INVALID_POSITION)
            getListView().setItemChecked(activatedPosition, false);
        else
            getListView().setItemChecked(position, true);

        activatedPosition = position;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK, whatever the requestCode, starts a new RecordingListActivity and finishes
        // the current activity.
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), RecordingListActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }


    class RecordingAdapter extends ArrayAdapter<TemperatureRecording>
    {
        public RecordingAdapter(ArrayList<TemperatureRecording> recordings) {
            super(getActivity(), 0, recordings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null) {
                // The row is inflated without a parent, so the row layout's own layout parameters
                // are not applied.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_recording, null);
            }

            // configure the view for this Recording
            TemperatureRecording recording = getItem(position);

            TextView numberTextView = (TextView) convertView.findViewById(R.id.recording_item_recording_no);
            // The number shown is 1-based: position 0 is shown as recording 1.
            numberTextView.setText(getString(R.string.recordingNo) + (position + 1));

            TextView startTextView = (TextView) convertView.findViewById(R.id.recording_item_recording_start_date);
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            CharSequence startDateText = null;
            // A start time of 0 shows the waiting-for-manual-start text. The start date itself
            // must be non-null, unlike the finish date, which is checked for null below.
            if (recording.getRegistrationStartDate().getTime() != 0)
                startDateText = dateFormat.format(recording.getRegistrationStartDate());
            else
                startDateText = getResources().getText(R.string.waitingForManualStart);

            startTextView.setText(startDateText);

            TextView finishTextView = (TextView) convertView.findViewById(R.id.recording_item_recording_finish_date);
            String finishDateText = null;
            // A null or zero finish date leaves the finish text empty.
            if (recording.getRegistrationFinishDate() == null || recording.getRegistrationFinishDate().getTime() == 0)
                finishDateText = "";
            else
                finishDateText = dateFormat.format(recording.getRegistrationFinishDate());

            finishTextView.setText(finishDateText);

            return convertView;
        }
    }


    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface RecordingListCallbacks {
    }
}
