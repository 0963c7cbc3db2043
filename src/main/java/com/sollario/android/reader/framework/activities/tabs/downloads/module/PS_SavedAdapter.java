/*
 * Binds saved editions or saved pages to list rows, choosing the source by the editionMode flag:
 * editions are read by index from an IndexedHashMap, and pages come from an ArrayList. Each
 * edition row shows its name, page count and thumbnail. It then shows either a finished view with
 * Read and Delete buttons, or a progress view whose label, bar and Pause/Resume button follow
 * download_state. Page rows always show the finished view. Button clicks go back to the owning
 * PS_DownloadsModule, the application or its download manager, and reads are reported through the
 * module's AdapterInteface; when both optional drawables are set, buttons get a pressed/normal
 * state background.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads.module;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sollario.android.reader.framework.R;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

public class PS_SavedAdapter extends BaseAdapter {

	protected Context context;
	protected PS_Application application;
	protected PS_DownloadsModule module;
	/**
	 * True means rows come from editions, false means they come from savedPages; getCount and
	 * getView both branch on it.
	 */
	protected boolean editionMode = true;
	protected IndexedHashMap<String, PS_EditionModel> editions;
	protected ArrayList<PS_PageModel> savedPages;
	protected PS_DownloadsModule.AdapterInteface adapterInterface;
	
	/**
	 * Both must be non-null for any button background to be replaced.
	 */
	protected Drawable buttonBackgroundNormal = null;
	protected Drawable buttonBackgroundPressed = null;

	/**
	 * Either collection may be null here; only the one matching editionMode is read by getCount
	 * and getView.
	 */
	public PS_SavedAdapter(Context context, IndexedHashMap<String, PS_EditionModel> editions, ArrayList<PS_PageModel> savedPages, PS_Application replicApplication,
			PS_DownloadsModule module) {
		this.context = context;
		this.editions = editions;
		this.savedPages = savedPages;
		this.application = replicApplication;
		this.module = module;
	}

	/**
	 * Releases references on teardown; the page list is also cleared in place, so any other holder
	 * of the same list sees it empty.
	 */
	public void destroy() {
		module = null;
		context = null;
		editions = null;
		if (savedPages != null) {
			savedPages.clear();
			savedPages = null;
		}
		application = null;
	}

	public void setEditionMode(boolean editionMode) {
		this.editionMode = editionMode;
	}

	public void setAdapterInteface(PS_DownloadsModule.AdapterInteface aInterface) {
		this.adapterInterface = aInterface;
	}

	public IndexedHashMap<String, PS_EditionModel> getEditions() {
		return editions;
	}

	/**
	 * Replaces the backing data without notifying; the caller calls notifyDataSetChanged
	 * afterwards.
	 */
	public void setEditions(IndexedHashMap<String, PS_EditionModel> editions) {
		this.editions = editions;
	}

	@Override
	public int getCount() {
		// Example: in edition mode with 3 editions the list has 3 rows, however many pages are
		// saved.
		return editionMode ? editions.size() : savedPages.size();
	}

	@Override
	public PS_EditionModel getItem(int position) {
		// Always indexes editions, even in page mode; positions past the end return null, e.g.
		// position 3 when there are 3 editions.
		return position < editions.size() ? editions.getByIndex(position) : null;
	}

	/**
	 * Page counterpart of getItem; ArrayList.get throws IndexOutOfBoundsException for positions
	 * outside the list.
	 */
	public PS_PageModel getPage(int position) {
		return savedPages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item click listeners receive rowId 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so everything below is set on every bind, including click listeners
		// and text colours, to overwrite the previous row's state.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ps_download_list_item, parent, false);
		}

		final ViewFlipper switcher = (ViewFlipper) convertView.findViewById(R.id.downloads_list_switcher);

		setUpTextViews((ViewGroup) convertView);

		if (editionMode) {

			final PS_EditionModel thisEdition = getItem(position);

			// The switcher carries the edition and publication guids as tags keyed by string
			// resource ids.
			switcher.setTag(R.string.ps_eid_tag, thisEdition.guid);
			switcher.setTag(R.string.ps_pid_tag, thisEdition.pubGuid);

			TextView tv = (TextView) convertView.findViewById(R.id.downloads_list_edition_name);
			tv.setText(thisEdition.name);
			TextView tv1 = (TextView) convertView.findViewById(R.id.downloads_list_edition_pages);
			// Example: a pageCount of 24 yields "24 " followed by the localised pages word.
			tv1.setText(thisEdition.pageCount + " " + context.getResources().getString(R.string.str_pages));

			// Display thumb image for the edition
			ImageView iv = (ImageView) convertView.findViewById(R.id.download_list_item_thumb);
			// Thumbnail request built from the edition guid with a fixed height of 150.
			String thumb = "http://images.example/get_image.aspx?h=150&eid=" + thisEdition.guid;
			loadImage(iv, thumb);

			setUpButtons((ViewGroup) convertView, thisEdition.pubGuid, thisEdition.guid, thisEdition.name);

			// State 4 shows the finished child; every other value shows child 0 with progress and
			// a Pause or Resume control.
			switch (thisEdition.download_state) {

			case 4:

				// Download complete: show the finished view
				switcher.setDisplayedChild(1);

				break;
			default:

				switcher.setDisplayedChild(0);

				final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);
				final TextView tv2 = (TextView) convertView.findViewById(R.id.download_list_item_status);
				final Button pauseButton = (Button) convertView.findViewById(R.id.download_list_item_pause_button);
				// The pause button is restyled only when both drawables are set and the platform
				// is Honeycomb or later.
				if (buttonBackgroundNormal != null && buttonBackgroundPressed != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					pauseButton.setBackgroundDrawable(getButtonDrawable());
				}

				// Resets a recycled row that an earlier queued edition may have left
				// indeterminate.
				progressBar.setIndeterminate(false);

				switch (thisEdition.download_state) {

				case 0:

					pauseButton.setText(application.getResources().getString(R.string.str_pause));
					pauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							module.pauseDownload(thisEdition.guid);
						}
					});

					// Queued: a progress of -1 or lower has no known value, so the bar spins
					// indeterminately; 0 or more fills it out of 100.
					if (thisEdition.downloadProgress > -1) {
						progressBar.setMax(100);
						progressBar.setProgress(thisEdition.downloadProgress);
					} else {
						progressBar.setIndeterminate(true);
					}

					tv2.setText(application.getResources().getString(R.string.str_queued));

					break;
				// Paused: the button resumes instead of pausing. Example: a downloadProgress of 42
				// shows the bar at 42 of 100.
				case 1:

					pauseButton.setText(application.getResources().getString(R.string.str_resume));
					pauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							module.resumeDownload(thisEdition.guid);
						}
					});

					progressBar.setMax(100);
					progressBar.setProgress(thisEdition.downloadProgress);

					tv2.setText(application.getResources().getString(R.string.str_paused));

					break;
				// Downloading: the bar is the same as when paused, but the button pauses again.
				case 2:

					pauseButton.setText(application.getResources().getString(R.string.str_pause));
					pauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							module.pauseDownload(thisEdition.guid);
						}
					});

					progressBar.setMax(100);
					progressBar.setProgress(thisEdition.downloadProgress);

					tv2.setText(application.getResources().getString(R.string.str_downloading));

					break;
				}

			}
		}

		else {

			// We have a page to deal with
			switcher.setTag(R.string.ps_eid_tag, savedPages.get(position).eguid);
			switcher.setTag(R.string.ps_pid_tag, savedPages.get(position).pubGuid);
			// Page rows carry no download progress, so the finished child is always shown.
			switcher.setDisplayedChild(1);

			final PS_PageModel thisPage = savedPages.get(position);

			setUpButtonsForPage((ViewGroup) convertView, thisPage.page, thisPage.guid, thisPage.eguid, thisPage.pubGuid, thisPage.name);

			TextView tv = (TextView) convertView.findViewById(R.id.downloads_list_edition_name);
			tv.setText(thisPage.name);

			TextView tv1 = (TextView) convertView.findViewById(R.id.downloads_list_edition_pages);
			// The label is built in code, so page 7 shows "Page 7".
			tv1.setText("Page " + thisPage.page);

			// Display thumb image for the page
			ImageView iv = (ImageView) convertView.findViewById(R.id.download_list_item_thumb);
			// The page thumbnail request adds the page number to the edition guid.
			String thumb = "http://images.example/get_image.aspx?h=150&eid=" + thisPage.eguid + "&pnum=" + thisPage.page;
			loadImage(iv, thumb);

		}

		return convertView;

	}

	protected void loadImage(ImageView iv, String thumbUrl) {
		// Delegates to the application's image manager; override to load thumbnails differently.
		application.getImageManager().loadImage(iv, thumbUrl);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Drawable getButtonDrawable() {
		// A new drawable is built for each button. The pressed entry is added first because the
		// first matching state wins, and StateSet.NOTHING matches any state as the fallback.
		StateListDrawable buttonDrawable = new StateListDrawable();
		buttonDrawable.addState(new int[] { android.R.attr.state_pressed }, buttonBackgroundPressed);
		buttonDrawable.addState(StateSet.NOTHING, buttonBackgroundNormal);
		return buttonDrawable;
	}

	private void setUpTextViews(ViewGroup convertView) {

		TextView tv = (TextView) convertView.findViewById(R.id.download_list_item_status);
		// Applied on every bind so that recycled rows take the application's text colour.
		tv.setTextColor(application.getTextColor());

		TextView tv1 = (TextView) convertView.findViewById(R.id.downloads_list_edition_name);
		tv1.setTextColor(application.getTextColor());

		TextView tv2 = (TextView) convertView.findViewById(R.id.downloads_list_edition_pages);
		tv2.setTextColor(application.getTextColor());
	}

	/**
	 * Wires the Read, Cancel and Delete buttons of an edition row; each listener captures this
	 * row's ids, so rebinding a recycled row replaces them.
	 */
	private void setUpButtons(ViewGroup convertView, final String pid, final String eid, final String name) {

		View.OnClickListener readListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the edition first, then reports it to adapterInterface if one was set.
				application.launchEdition(context, pid, eid, true);
				if (adapterInterface != null) {
					adapterInterface.finishedEdition(name);
				}
			}
		};

		Button btn = (Button) convertView.findViewById(R.id.download_list_item_read_btn);
		btn.setOnClickListener(readListener);
		btn.setText(application.getResources().getString(R.string.str_read));

		if (buttonBackgroundNormal != null && buttonBackgroundPressed != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btn.setBackgroundDrawable(getButtonDrawable());
		}

		View.OnClickListener cancelListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// With setCancelable(false), only Yes or Cancel close the dialog; Yes cancels the
				// download directly through the download manager rather than through the module.
				builder.setMessage(application.getResources().getString(R.string.str_cancel_and_delete_this_edition) + "?").setCancelable(false)
						.setPositiveButton(application.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								application.getDownloadManager().cancelDownload(eid);
							}
						}).setNegativeButton(application.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}
		};

		Button btn1 = (Button) convertView.findViewById(R.id.download_list_item_cancel_btn);
		btn1.setOnClickListener(cancelListener);
		btn1.setText(application.getResources().getString(R.string.str_cancel));

		if (buttonBackgroundNormal != null && buttonBackgroundPressed != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btn1.setBackgroundDrawable(getButtonDrawable());
		}

		View.OnClickListener deleteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Yes deletes the edition through module.deleteEdition.
				builder.setMessage(application.getResources().getString(R.string.str_delete_this_edition) + "?").setCancelable(false)
						.setPositiveButton(application.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								module.deleteEdition(eid);
							}
						}).setNegativeButton(application.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}
		};

		Button btn2 = (Button) convertView.findViewById(R.id.download_list_delete_button);
		btn2.setOnClickListener(deleteListener);
		btn2.setText(application.getResources().getString(R.string.str_delete));

		if (buttonBackgroundNormal != null && buttonBackgroundPressed != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btn2.setBackgroundDrawable(getButtonDrawable());
		}
	}

	/**
	 * Page rows have no Cancel button; only Read and Delete are wired.
	 */
	private void setUpButtonsForPage(ViewGroup convertView, final int pnum, final String pageGuid, final String eid, final String pid, final String name) {

		View.OnClickListener readListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The argument order here is context, edition id, publication id, page number and
				// page guid.
				application.launchEdition(context, eid, pid, pnum, pageGuid);
				if (adapterInterface != null) {
					// The page number is passed as text, so 12 becomes "12".
					adapterInterface.finishedPage(name, String.valueOf(pnum));
				}
			}
		};

		Button btn = (Button) convertView.findViewById(R.id.download_list_item_read_btn);
		btn.setOnClickListener(readListener);
		btn.setText(application.getResources().getString(R.string.str_read));

		if (buttonBackgroundNormal != null && buttonBackgroundPressed != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btn.setBackgroundDrawable(getButtonDrawable());
		}

		View.OnClickListener deleteListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Confirming removes only this page, by its guid, through module.deletePage.
				builder.setMessage(application.getResources().getString(R.string.str_delete_this_page) + "?").setCancelable(false)
						.setPositiveButton(application.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								module.deletePage(pageGuid);
							}
						}).setNegativeButton(application.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}
		};

		Button btn1 = (Button) convertView.findViewById(R.id.download_list_delete_button);
		btn1.setOnClickListener(deleteListener);
		btn1.setText(application.getResources().getString(R.string.str_delete));

		if (buttonBackgroundNormal != null && buttonBackgroundPressed != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btn1.setBackgroundDrawable(getButtonDrawable());
		}
	}

	public ArrayList<PS_PageModel> getSavedPages() {
		return savedPages;
	}

	public void setSavedPages(ArrayList<PS_PageModel> savedPages) {
		// Like setEditions, this swaps the list reference without notifying.
		this.savedPages = savedPages;
	}

	/**
	 * Stores both drawables; they take effect on buttons bound after this call.
	 */
	public void setButtonBackground(Drawable buttonBackgroundNormal, Drawable buttonBackgroundPressed) {
		this.buttonBackgroundNormal = buttonBackgroundNormal;
		this.buttonBackgroundPressed = buttonBackgroundPressed;
	}
}
