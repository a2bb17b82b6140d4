/*
 * Hosts three action-bar tabs (map, updates and timetable) in one fragment container, along with
 * the overflow menu's dialogs and web links. Selecting a tab first empties the fragment back
 * stack, then swaps that tab's fragment into fragmentContainer and records its tag in the
 * Singleton. Switching to the updates or timetable tab also cancels the map fragment's track
 * timer. The map fragment is rebuilt on every selection, while the other two are created once and
 * reused. All three dialogs are built in onCreate, so the menu items only have to show them.
 */
package uk.tordatra.tmtravel;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import uk.tordatra.tmtravel.utils.Singleton;

public class HomeScreen extends ActionBarActivity implements TabListener {

	/**
	 * These dialogs are built once in onCreate and only shown later; the support and terms dialogs
	 * share one layout and differ only in their text.
	 */
	private Dialog supportDialog, termsDialog, settingDialog;
	/**
	 * Replaced with a new instance each time the map tab is selected; the back handler and the tab
	 * handler reach it through this field.
	 */
	private MapTabFragment mapTabFragment;
	private TimeTableFragment timeTableFragment;
	private UpdatesFragment updateFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);
		initActionBar();
		initSettingDialog();
		initSupportDialog();
		initTermsDialog();
	}

	private void initSupportDialog() {
		supportDialog = new Dialog(this);
		supportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		supportDialog.setContentView(R.layout.support_xml);
		TextView supportText = (TextView) supportDialog
				.findViewById(R.id.supportText);
		// Html.fromHtml turns the br tags into line breaks and applies the font colour to the web
		// address.
		supportText
				.setText(Html.fromHtml(
						"This application is powered by Kestrel Apps.<br><br>"
								+ "For application support please visit the Kestrel Apps at  <font color = \"#CC0000\">www.kestrelapps.example</ font>. "
								+ "On our website you can find more information about our apps as well as contact information should you need to seek further support.<br><br>" 
								+ "The Harbour Coaches app uses data supplied Traveline and vehicle tracking data collated by Kestrel Apps.<br><br>"
								+ "We welcome feedback through our website as well as application reviews!"));

	}

	private void initTermsDialog() {
		termsDialog = new Dialog(this);
		termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the support layout, so the same supportText view receives the terms text.
		termsDialog.setContentView(R.layout.support_xml);
		TextView supportText = (TextView) termsDialog
				.findViewById(R.id.supportText);
		supportText
				.setText(Html
						.fromHtml("This application sends anonymous tracking data to the Kestrel Apps web service. "
								+ "The data that is sent contains no personal information. "
								+ "We send this data whilst users track buses.<br><br>"
								+ "This data is collected by Kestrel Apps for analytical purposes "
								+ "and presented to Harbour Coaches Ltd in a form that does not show the identity of specific users.<br><br>"
								+ "By using this app you agree to these terms."));

	}

	private void initSettingDialog() {
		settingDialog = new Dialog(this);
		settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingDialog.setContentView(R.layout.setting_xml);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.logo);
		actionBar.setTitle("");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Tab mode is needed for the tabs below to appear, and the order in which they are added
		// fixes the positions 0, 1 and 2 that onTabSelected switches on.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		Tab mapTab = actionBar.newTab().setText("MAP").setTabListener(this);
		actionBar.addTab(mapTab);
		Tab newsTab = actionBar.newTab().setText("UPDATES")
				.setTabListener(this);
		actionBar.addTab(newsTab);
		Tab timeTables = actionBar.newTab().setText("TIMETABLE")
				.setTabListener(this);
		actionBar.addTab(timeTables);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_screen, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first, and then the map fragment gets its own back
		// handling.
		super.onBackPressed();
		mapTabFragment.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Every case breaks and then reaches the base handler, so the return value always comes
		// from super.
		switch (id) {
		case R.id.action_support:
			supportDialog.show();
			break;
		case R.id.action_terms:
			termsDialog.show();
			break;
		case R.id.action_facebook:
			openBrowser("https://www.facebook.com/harbourcoaches");
			break;
		case R.id.action_twitter:
			openBrowser("https://twitter.com/harbourcoaches");
			break;
		case R.id.action_website:
			openBrowser("http://www.harbourcoaches.example");
			break;
		// Calls the base back handling directly, so for the home button the override above, which
		// also notifies the map fragment, is skipped.
		case android.R.id.home:
			super.onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An ACTION_VIEW Intent with a web URI lets the system choose an app to open the page.
	 */
	private void openBrowser(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction fragmentTransaction) {
		// Positions follow the order in which the tabs were added in initActionBar.
		switch (tab.getPosition()) {
		case 0:
			clearBackStack();
			mapTabFragment = new MapTabFragment();
			fragmentTransaction.replace(R.id.fragmentContainer,
					mapTabFragment, "mapTab");
			Singleton.getSingleton().setCurrentFragmentTag(this, "mapTab");
			break;

		case 1:
			clearBackStack();
			// Created on first selection; after that the same instance is reused on every later
			// switch to this tab.
			if (updateFragment == null) {
				updateFragment = new UpdatesFragment();
			}
			fragmentTransaction.replace(R.id.fragmentContainer,
					updateFragment, "update_tab");
			Singleton.getSingleton()
					.setCurrentFragmentTag(this, "update_tab");

			// The map tab's timer is stopped when another tab takes over, so it does not keep
			// firing behind the new fragment.
			if (mapTabFragment.trackTimer != null) {
				mapTabFragment.trackTimer.cancel();
			}
			break;
		case 2:
			clearBackStack();
			if (timeTableFragment == null) {
				timeTableFragment = new TimeTableFragment();
			}

			fragmentTransaction.replace(R.id.fragmentContainer,
					timeTableFragment, "time_table_tag");
			Singleton.getSingleton().setCurrentFragmentTag(this,
					"time_table_tag");

			if (mapTabFragment.trackTimer != null) {
				mapTabFragment.trackTimer.cancel();
			}
			break;
		}
	}

	/**
	 * Popping the first entry with POP_BACK_STACK_INCLUSIVE removes it and every entry above it;
	 * with three entries queued, all three are popped and the container returns to its state
	 * before any of them were added.
	 */
	private void clearBackStack() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// An empty stack has nothing to pop, so this check skips the call.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			BackStackEntry backStackEntry = fragmentManager
					.getBackStackEntryAt(0);
			fragmentManager.popBackStack(backStackEntry.getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
