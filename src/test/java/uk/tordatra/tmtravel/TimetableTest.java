/*
 * Drives the TIMETABLE tab of the launched app through Robolectric: it picks a service row,
 * answers that service's chain of radio-button questions (day, direction, departure stop, arrival
 * stop), and reads the final timetable list. The helpers share the home activity, which
 * openService creates on first use, so each test must call openService before questions, options
 * or answer. Options are found by scrolling the question list to that question, then collecting
 * the RadioButton children of its headerItemList. answer clicks the option whose text matches.
 * host.idle runs pending work after each tap, so the next lookup sees the updated views.
 */
package uk.tordatra.tmtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The TIMETABLE tab: the questions for a service and the final timetable. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

	/**
	 * JUnit 4 builds a new test instance per test method, so each test gets its own harness.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Null until the first openService call launches the app; later calls reuse the same activity.
	 */
	private ActionBarActivity home;

	/** Taps the service in that row of the TIMETABLE tab, starting the app first. */
	private void openService(int position) {
		if (home == null) {
			home = (ActionBarActivity) host.launch();
			// Navigation item 2 is the TIMETABLE tab; idle lets its fragment fill the service list
			// before a row is looked up.
			home.getSupportActionBar().setSelectedNavigationItem(2);
			host.idle();
		}
		ListView services = (ListView) home.findViewById(R.id.timetableListView);
		// getChildAt counts from the first visible row, so position matches the adapter position
		// only while the service list is unscrolled.
		services.performItemClick(services.getChildAt(position), position, position);
		host.idle();
	}

	private ListView questions() {
		// The question list of the chosen service, a different view from timetableListView, which
		// lists the services.
		return (ListView) home.findViewById(R.id.timeTableList);
	}

	/** The options the question shows, as the user sees it scrolled into view. */
	private List<RadioButton> options(int question) {
		ListView list = questions();
		// Scrolling first makes sure the question's row exists as a child; its child index is then
		// its position minus the first visible position, e.g. question 3 with rows from 1 showing
		// is child 2.
		list.setSelection(question);
		host.idle();
		View header = list.getChildAt(question - list.getFirstVisiblePosition());
		ViewGroup items = (ViewGroup) header.findViewById(R.id.headerItemList);
		List<RadioButton> options = new ArrayList<RadioButton>();
		// Only RadioButton children are kept, so other views in the item group are skipped and the
		// indices line up with texts.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (items.getChildAt(i) instanceof RadioButton) {
				options.add((RadioButton) items.getChildAt(i));
			}
		}
		return options;
	}

	private List<String> texts(int question) {
		List<String> texts = new ArrayList<String>();
		for (RadioButton option : options(question)) {
			texts.add(option.getText().toString());
		}
		return texts;
	}

	private void answer(int question, String text) {
		// indexOf gives -1 for text that is not an option, so get throws and the test fails there
		// instead of clicking some other option.
		options(question).get(texts(question).indexOf(text)).performClick();
		host.idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The first service's question chain: each answer appends the next question, and the arrival
	 * options only list stops beyond the chosen departure. Changing an earlier answer trims the
	 * list back to that question plus one new one, keeping the new choice checked.
	 */
	@Test
	public void eachAnswerAsksTheNextQuestionAndAnEarlierOneDropsTheLater() {
		openService(0);
		assertEquals(Arrays.asList("Monday to Friday", "Saturday", "Sunday"), texts(0));
		answer(0, "Monday to Friday");
		assertTrue(host.shows("What direction are you travelling in?"));
		assertEquals(Arrays.asList("Towards Torbay Hospital", "Towards Paignton"), texts(1));
		answer(1, "Towards Torbay Hospital");
		assertEquals(Arrays.asList("Paignton Bus Station", "Preston Sands", "Livermead", "The Strand", "Castle Circus",
				"Torre Station"), texts(2));
		answer(2, "The Strand");
		assertEquals(Arrays.asList("Castle Circus", "Torre Station", "Torbay Hospital"), texts(3));
		assertTrue(options(2).get(3).isChecked());
		// Four questions now: day, direction, departure and arrival.
		assertEquals(4, questions().getCount());

		// Changing the direction drops both stop questions and asks for the departure again, now
		// with the stops in reverse order.
		answer(1, "Towards Paignton");
		assertEquals(3, questions().getCount());
		assertEquals(Arrays.asList("Torbay Hospital", "Torre Station", "Castle Circus", "The Strand", "Livermead",
				"Preston Sands"), texts(2));
		answer(0, "Sunday");
		// Changing the day leaves only the day and direction questions; option 2 is Sunday, and
		// Monday to Friday is no longer checked.
		assertEquals(2, questions().getCount());
		assertTrue(options(0).get(2).isChecked() && !options(0).get(0).isChecked());

		// Line 22: the third departure, then the direction whose departure list is shorter.
		home.onBackPressed();
		// home is already set, so openService only taps row 1 of the service list shown after the
		// back press.
		openService(1);
		answer(0, "Monday to Friday");
		answer(1, "Towards Torquay");
		answer(2, "Castle Circus");
		// After switching direction, the departure options are rebuilt for the new direction,
		// giving two stops here.
		answer(1, "Towards St Marychurch");
		assertEquals(Arrays.asList("The Strand", "Babbacombe Downs"), texts(2));
		answer(2, "The Strand");
		assertEquals(Arrays.asList("Babbacombe Downs", "St Marychurch"), texts(3));
	}

	/**
	 * Runs the first service to its final timetable, then checks the header, the times, the row
	 * shading, the night note dialog, a daytime row and a back press while the journey request is
	 * still pending.
	 */
	@Test
	public void finalTimetableListsJourneysWithTheirNotes() {
		openService(0);
		answer(0, "Monday to Friday");
		answer(1, "Towards Torbay Hospital");
		answer(2, "Paignton Bus Station");
		answer(3, "Torbay Hospital");

		ListView timetable = (ListView) home.findViewById(R.id.finalTimetableListView);
		// One header row plus 96 journeys: the rows below are 15 minutes apart from 00:00, and 24
		// hours of quarter-hours is 96.
		assertEquals(1 + 96, timetable.getCount());
		View header = timetable.getChildAt(0);
		assertEquals("Paignton Bus Station", text(header, R.id.departsHeaderTextView));
		assertEquals("Torbay Hospital", text(header, R.id.arrivesHeaderTextView));
		View first = timetable.getChildAt(1);
		View second = timetable.getChildAt(2);
		assertEquals("00:00 00:30", text(first, R.id.departsTextView) + " " + text(first, R.id.arrivesTextView));
		assertEquals("00:15 00:45", text(second, R.id.departsTextView) + " " + text(second, R.id.arrivesTextView));
		// The first journey row is tinted and the second white, so the shading alternates row by
		// row.
		assertEquals(Color.parseColor("#EFEFF4"), ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) second.getBackground()).getColor());

		// The note view on a night journey opens a dialog with its text; its dismiss button closes
		// it, leaving host.dialog() null.
		first.findViewById(R.id.notesTextView).performClick();
		host.idle();
		assertTrue(host.shows("Night journey: this bus stops on request only, please signal the driver clearly."));
		host.dialog().findViewById(R.id.noteDialogDismiss).performClick();
		host.idle();
		assertNull(host.dialog());

		// Journeys from 06:00 carry no note.
		timetable.setSelection(1 + 24);
		host.idle();
		// Row 25 is 06:00: 24 quarter-hours after 00:00, plus the header row; subtracting the
		// first visible position gives the child index.
		View day = timetable.getChildAt(1 + 24 - timetable.getFirstVisiblePosition());
		assertEquals("06:00", text(day, R.id.departsTextView));
		// INVISIBLE rather than GONE, so the note view keeps its layout space in the row.
		assertEquals(View.INVISIBLE, day.findViewById(R.id.notesTextView).getVisibility());

		// Back before the journeys come: the late reply finds the screen gone.
		home.onBackPressed();
		host.idle();
		// No idle between this click and the next back press, so the back press runs before the
		// journey reply is handled by the idle that follows.
		options(3).get(texts(3).indexOf("Torbay Hospital")).performClick();
		home.onBackPressed();
		host.idle();
		assertEquals(4, questions().getCount());
	}

	/**
	 * With the API unreachable, each failed request shows one NetworkError toast and leaves the
	 * screen as it was.
	 */
	@Test
	public void withTheServerDownEachRequestShowsItsError() {
		openService(0);
		answer(0, "Monday to Friday");
		answer(1, "Towards Torbay Hospital");
		answer(2, "Paignton Bus Station");
		// Points the API base system property at a local port that refuses connections, so every
		// request from here on fails.
		System.setProperty("tmtravel.api.base", "http://127.0.0.1:1");

		// An earlier answer again: the error shows, and the later questions stay.
		answer(0, "Saturday");
		// Exactly one toast so far, from the failed day change; the four questions asked before it
		// stay in place.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("NetworkError", ShadowToast.getTextOfLatestToast());
		assertEquals(4, questions().getCount());
		answer(3, "Torbay Hospital");
		ListView timetable = (ListView) home.findViewById(R.id.finalTimetableListView);
		// The failed journey request leaves the timetable empty and its progress view hidden, and
		// adds the second toast.
		assertEquals(0, timetable.getCount());
		assertFalse(home.findViewById(R.id.progressOnFinalTimeTable).isShown());
		assertEquals(2, ShadowToast.shownToastCount());

		// Another service: the day question comes without options.
		home.onBackPressed();
		home.onBackPressed();
		host.idle();
		openService(1);
		assertTrue(host.shows("What day are you travelling?"));
		assertTrue(options(0).isEmpty());
	}
}
