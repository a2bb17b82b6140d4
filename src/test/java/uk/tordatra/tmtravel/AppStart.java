package uk.tordatra.tmtravel;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher, prints what each screen shows as the splash finishes
 * and HomeScreen opens, selects each tab in turn, and writes a picture of each screen into target/.
 * Run it alone with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() {
		AppHost host = new AppHost();
		host.print = true;
		host.launch();
		assertTrue(host.current instanceof HomeScreen);
		host.show("HomeScreen opens");
		ActionBarActivity home = (ActionBarActivity) host.current;
		for (int tab : new int[] {1, 2, 0}) {
			home.getSupportActionBar().setSelectedNavigationItem(tab);
			host.idle();
			host.show("tab " + home.getSupportActionBar().getSelectedTab().getText());
		}
		assertTrue(host.shows("MAP") && host.shows("UPDATES") && host.shows("TIMETABLE"));
	}
}
