/*
 * Shows the reader's saved downloads as a list that switches between editions and single pages
 * according to a radio group, filling one shared PS_SavedAdapter from the edition data source. The
 * list reloads when the radio selection changes, when the download manager's database listener
 * reports finished, and on resume; each path goes through refreshList so that doRefreshList runs
 * on the handler's thread. The adapter calls back into the pause, resume and delete methods, which
 * forward to the application's download manager. It reports opened items through AdapterInteface
 * to the trackEdition and trackPage hooks. onPause and onDestroy remove the database listener
 * registered under TAG.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

public class PS_DownloadsModule extends PS_Module {

	/**
	 * Key under which dbListener is added to and removed from the download manager.
	 */
	private static String TAG = "downloads_module";
	protected Context context;
	protected PS_Application application;
	/**
	 * Last lists read by doRefreshList; each is loaded only when its radio button is checked, so
	 * the other may still be null when the adapter is first built.
	 */
	protected IndexedHashMap<String, PS_EditionModel> savedEditions;
	protected ArrayList<PS_PageModel> savedPages;
	/**
	 * One adapter serves both modes; doRefreshList creates it on the first non-empty refresh and
	 * afterwards only swaps its data and edition-mode flag.
	 */
	protected PS_SavedAdapter adapter;
	protected ListView listView;
	protected PS_EditionDataSource editionDataSource;
	/**
	 * Created on the constructing thread, so runnables posted to it run there.
	 */
	protected Handler handler = new Handler();
	protected RadioGroup radioGroup;

	/**
	 * Both default to null and are passed to the adapter on each refresh only when both are set.
	 */
	protected GradientDrawable buttonBackgroundNormal = null;
	protected GradientDrawable buttonBackgroundPressed = null;

	/**
	 * Database change callback from the download manager; a finished notice reloads the list.
	 */
	PS_Sollario.GenericListener dbListener = new PS_Sollario.GenericListener() {

		@Override
		public void finished() {
			refreshList();
		}

		@Override
		public void cancelled() {

		}
	};

	/**
	 * Handed to the adapter so that opening a saved edition or page reaches the overridable
	 * tracking hooks.
	 */
	AdapterInteface adapterInterface = new AdapterInteface() {

		@Override
		public void finishedPage(String name, String page) {
			trackPage(name, page);
		}

		@Override
		public void finishedEdition(String name) {
			trackEdition(name);
		}
	};

	public PS_DownloadsModule(Context context, PS_Application replicApplication) {
		super(context);
		this.context = context;
		this.application = replicApplication;
		// Inflated with attachToRoot false and then added explicitly, so the layout becomes this
		// module's child.
		addView(LayoutInflater.from(context).inflate(R.layout.ps_downloads, this, false));

		// Registered here and again in onResume, both times under TAG.
		application.getDownloadManager().addDbListener(TAG, dbListener);
		editionDataSource = application.getDownloadManager().getEditionDataSource();
		listView = (ListView) findViewById(R.id.downloads_list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

				if (adapter.getItem(position).download_state == 4) {
				}
			}
		});

		// Changing the selected tab reloads the list for the newly checked mode.
		radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refreshList();
			}
		});
	}

	// Call to ensure removal of listeners when activities / services are
	// destroyed
	@Override
	public void onDestroy() {
		application.getDownloadManager().removeDbListener(TAG);
		handler = null;
		dbListener = null;
		context = null;
		application = null;
		savedEditions = null;
		savedPages = null;
		editionDataSource = null;
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
		listView = null;
	}

	/**
	 * The worker thread only posts back to the handler, so doRefreshList always runs on the thread
	 * that created this module, which is the one allowed to touch views. Once onDestroy has cleared
	 * the fields, nothing is refreshed.
	 */
	private void refreshList() {

		// Copied to a local so the worker uses the handler as it was at call time, even if
		// onDestroy clears the field before the thread runs.
		final Handler handler = this.handler;
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (application != null) {
							doRefreshList();
						}
					}
				});

			}
		}).start();
	}

	/**
	 * Invoked from the adapter's delete confirmation dialog for an edition.
	 */
	public void deleteEdition(String guid) {
		application.getDownloadManager().deleteEdition(guid);
	}
	
	public void deletePage(String pageGuid) {
		application.getDownloadManager().deletePage(pageGuid);
	}

	private void doRefreshList() {

		// Reads the current tab; if neither button is checked, both branches are skipped and the
		// view is left as it was.
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.downloads_flipper);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		int checkedRadioButton = radioGroup.getCheckedRadioButtonId();

		if (checkedRadioButton == R.id.rbEditions) {
			savedEditions = editionDataSource.getEditions();
			// Child 1 of the flipper holds the list and child 0 the empty message. For example,
			// three saved editions show child 1, while zero show child 0 with the
			// no-saved-editions text.
			if (savedEditions.size() > 0) {

				flipper.setDisplayedChild(1);

				// First creation passes the current savedEditions and savedPages fields through
				// getAdapter, so a subclass can supply its own adapter.
				if (adapter == null) {
					adapter = getAdapter();
					adapter.setEditionMode(true);
					if (buttonBackgroundNormal != null && buttonBackgroundPressed != null) {
						adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
					}
					adapter.setAdapterInteface(adapterInterface);
					listView.setAdapter(adapter);
				} else {
					// Later refreshes reuse the adapter: new data and mode are set, then
					// notifyDataSetChanged redraws the rows.
					adapter.setEditions(savedEditions);
					adapter.setEditionMode(true);
					if (buttonBackgroundNormal != null && buttonBackgroundPressed != null) {
						adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
					}
					adapter.notifyDataSetChanged();
				}
			} else {
				TextView tv = (TextView) findViewById(R.id.ps_downloads_empty_text);
				tv.setText(application.getResources().getString(R.string.str_you_have_no_saved_editions));
				flipper.setDisplayedChild(0);
			}
		}

		if (checkedRadioButton == R.id.rbPages) {
			// Page mode mirrors the edition branch, using getAllPages as its source.
			savedPages = editionDataSource.getAllPages();
			if (savedPages.size() > 0) {

				flipper.setDisplayedChild(1);

				if (adapter == null) {
					adapter = getAdapter();
					adapter.setEditionMode(false);
					if (buttonBackgroundNormal != null && buttonBackgroundPressed != null) {
						adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
					}
					adapter.setAdapterInteface(adapterInterface);
					listView.setAdapter(adapter);
				} else {
					if (buttonBackgroundNormal != null && buttonBackgroundPressed != null) {
						adapter.setButtonBackground(buttonBackgroundNormal, buttonBackgroundPressed);
					}
					// The notify below is posted through runOnUiThread, which requires context to
					// be an Activity; any other Context makes the cast throw ClassCastException.
					adapter.setSavedPages(savedPages);
					adapter.setEditionMode(false);
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			} else {
				TextView tv = (TextView) findViewById(R.id.ps_downloads_empty_text);
				tv.setText(application.getResources().getString(R.string.str_you_have_no_saved_pages));
				flipper.setDisplayedChild(0);
			}
		}
	}

	/**
	 * Factory for the shared adapter; override to return a subclass.
	 */
	protected PS_SavedAdapter getAdapter() {

		return new PS_SavedAdapter(context, savedEditions, savedPages, application, this);
	}

	public PS_EditionDataSource getEditionDataSource() {
		return editionDataSource;
	}

	/**
	 * Called from the adapter's Pause button for queued or downloading editions.
	 */
	public void pauseDownload(String guid) {
		application.getDownloadManager().pauseEdition(guid);
	}

	/**
	 * Called from the adapter's Resume button for paused editions.
	 */
	public void resumeDownload(String guid) {
		application.getDownloadManager().resumeDownload(guid);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers the listener removed in onPause and reloads, so the list matches the
		// database on return.
		application.getDownloadManager().addDbListener(TAG, dbListener);
		refreshList();
	}

	@Override
	public void onPause() {
		application.getDownloadManager().removeDbListener(TAG);
	}

	/**
	 * Callbacks the adapter fires after launching a saved edition or page; the page variant
	 * receives the page number as text.
	 */
	public static interface AdapterInteface {
		public void finishedEdition(String name);

		public void finishedPage(String name, String page);
	}

	/**
	 * Checking a button fires the radio group's listener when the selection changes, which
	 * refreshes the list.
	 */
	public void openEditions() {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		radioGroup.check(R.id.rbEditions);
	}

	public void openPages() {
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgdownloads);
		radioGroup.check(R.id.rbPages);
	}

	/*
	 * Called when a saved edition or page is opened. Override these when
	 * extending the download module
	 */

	protected void trackPage(String name, String page) {

	}

	/**
	 * Empty hook; receives the edition name when a saved edition is opened.
	 */
	protected void trackEdition(String name) {

	}
}
