package com.sollario.android.reader.framework.download;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.sql.PS_EditionDataSource;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.PS_Download;
import com.sollario.httputils.PS_ProgressDownloader;
import com.sollario.subscriptionsdk.PS_Misc;

import java.io.File;
import java.util.HashMap;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;

/**
 * Saves editions and pages. Editions download one at a time, in the order they were queued, to
 * getFullEditionPath; the queue and each download's state live in the edition data source. Db
 * listeners are told after every change of the saved data.
 */
public class PS_DownloadManager {

	private PS_Application application;
	private Context context;
	private PS_EditionDataSource editionDataSource;
	private HashMap<String, PS_Sollario.GenericListener> dbListeners = new HashMap<String, PS_Sollario.GenericListener>();
	private PS_ProgressDownloader downloader;

	public PS_DownloadManager(PS_Application application) {
		this.application = application;
		// The context starts as the application. setContext changes which context the toasts in
		// savePage use.
		this.context = application;
		editionDataSource = new PS_EditionDataSource(application);

		// A download that was running when the app stopped goes back to the queue and carries on
		// from its partial file.
		for (PS_EditionModel edition : editionDataSource.getEditions().values()) {
			// The download_state values are 0 for queued, 1 for paused, 2 for downloading and 4
			// for finished.
			if (edition.download_state == 2) {
				edition.download_state = 0;
				editionDataSource.updateEdition(edition);
			}
		}
		// The queue resumes at start-up, including the downloads just reset to 0.
		startNextDownload();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public PS_EditionDataSource getEditionDataSource() {
		return editionDataSource;
	}

	/**
	 * There is one listener per tag, and a tag already in use has its earlier listener replaced.
	 */
	public void addDbListener(String tag, PS_Sollario.GenericListener listener) {
		dbListeners.put(tag, listener);
	}

	public void removeDbListener(String tag) {
		dbListeners.remove(tag);
	}

	private void notifyDbListeners() {
		for (PS_Sollario.GenericListener listener : dbListeners.values()) {
			listener.finished();
		}
	}

	/**
	 * A downloaded edition opens without an access check, so access is checked here; a refusal
	 * opens the subscription dialog and nothing is queued.
	 */
	public void downloadEdition(final PS_Edition edition, final Context context) {
		// The context must be an Activity, otherwise this throws ClassCastException.
		final Activity activity = (Activity) context;
		application.requestDownloadPermission(activity, edition.pubguid, edition.editionguid, true, new PS_Misc.GetAccessListener() {

			@Override
			public void onAccessGranted() {
				// The duplicate check runs only after access is granted, and for an edition
				// already known it only shows a toast.
				if (editionDataSource.getEdition(edition.editionguid) != null) {
					Toast.makeText(context, R.string.str_edition_already_in_downloads, Toast.LENGTH_SHORT).show();
					return;
				}
				// edition.pages must be a decimal integer, otherwise Integer.parseInt throws
				// NumberFormatException.
				editionDataSource.createEdition(edition.editionguid, edition.pubguid, edition.name, Integer.parseInt(edition.pages));
				Toast.makeText(context, R.string.str_edition_added_to_download_queue, Toast.LENGTH_SHORT).show();
				notifyDbListeners();
				startNextDownload();
			}

			@Override
			public void onAccessDenied() {
				application.accessDenied(activity, edition.pubguid, edition.editionguid);
			}
		});
	}

	/**
	 * Starts the first queued edition unless one is downloading; the downloader's callbacks come
	 * back on the main thread.
	 */
	private void startNextDownload() {
		// Only one download runs at a time. downloader stays set until finished or interupted
		// clears it.
		if (downloader != null) {
			return;
		}
		// The first state-0 edition in the order getEditions() returns is the one started.
		for (PS_EditionModel edition : editionDataSource.getEditions().values()) {
			if (edition.download_state == 0) {
				startDownload(edition);
				return;
			}
		}
	}

	private void startDownload(PS_EditionModel edition) {
		// State 2 is saved before the task starts, so if the app stops mid-download the
		// constructor puts the edition back in the queue.
		edition.download_state = 2;
		editionDataSource.updateEdition(edition);
		notifyDbListeners();

		// The last-modified value is saved with the row on progress, finish and interruption, and
		// the next start passes it back to the downloader.
		final PS_Download download = new PS_Download(edition.guid, application.getFullPDFLocation(edition.pubGuid, edition.guid), application.getFullEditionPath(edition.guid), edition.lastModified);
		downloader = new PS_ProgressDownloader();
		downloader.set_download(download);
		downloader.set_target(download.get_target());
		downloader.set_filePath(download.get_filePath());
		downloader.setProgressListener(new PS_ProgressDownloader.ProgressListener() {

			@Override
			public void updateProgress(Integer progress) {
				// The row is read again rather than captured, so a state change made since the
				// start is kept when it is written back.
				PS_EditionModel thisEdition = editionDataSource.getEdition(download.get_editionGuid());
				thisEdition.downloadProgress = progress;
				thisEdition.lastModified = download.get_lastModified();
				editionDataSource.updateEdition(thisEdition);
				notifyDbListeners();
			}

			@Override
			public void finished() {
				// downloader is cleared first so that startNextDownload below can start the next
				// queued edition.
				downloader = null;
				PS_EditionModel thisEdition = editionDataSource.getEdition(download.get_editionGuid());
				thisEdition.download_state = 4;
				thisEdition.downloadProgress = 100;
				thisEdition.lastModified = download.get_lastModified();
				editionDataSource.updateEdition(thisEdition);
				notifyDbListeners();
				startNextDownload();
			}

			/**
			 * Paused, cancelled or failed. A failed download is left paused, to be resumed from
			 * its partial file; a cancelled one has no row and its file is deleted once more, as
			 * the task may have written it after cancelDownload deleted it.
			 */
			@Override
			public void interupted() {
				// downloader is cleared first so that startNextDownload below is not blocked.
				downloader = null;
				PS_EditionModel thisEdition = editionDataSource.getEdition(download.get_editionGuid());
				if (thisEdition == null) {
					new File(download.get_filePath()).delete();
				} else {
					// Only a running download becomes paused. A row set to 1 by pauseEdition or to
					// 0 by resumeDownload keeps that state, and a 0 is picked up again by
					// startNextDownload.
					if (thisEdition.download_state == 2) {
						thisEdition.download_state = 1;
					}
					thisEdition.lastModified = download.get_lastModified();
					editionDataSource.updateEdition(thisEdition);
				}
				notifyDbListeners();
				startNextDownload();
			}
		});
		// Its own executor, so a long download does not hold up the app's other tasks.
		downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean isDownloading(String guid) {
		// This is true only when the running task belongs to this guid.
		return downloader != null && downloader.get_download().get_editionGuid().equals(guid);
	}

	public void pauseEdition(String guid) {
		PS_EditionModel edition = editionDataSource.getEdition(guid);
		// State 1 is saved before the cancel, so the interruption callback finds it and leaves it.
		edition.download_state = 1;
		editionDataSource.updateEdition(edition);
		notifyDbListeners();
		if (isDownloading(guid)) {
			downloader.cancel(false);
		}
	}

	public void resumeDownload(String guid) {
		PS_EditionModel edition = editionDataSource.getEdition(guid);
		edition.download_state = 0;
		editionDataSource.updateEdition(edition);
		notifyDbListeners();
		startNextDownload();
	}

	public void cancelDownload(String guid) {
		if (isDownloading(guid)) {
			downloader.cancel(false);
		}
		// The row goes at once while the task may still be stopping. interupted then finds no row
		// and deletes the file again.
		deleteEdition(guid);
	}

	public void deleteEdition(String guid) {
		editionDataSource.deleteEdition(guid);
		new File(application.getFullEditionPath(guid)).delete();
		notifyDbListeners();
	}

	public void deletePage(String pageGuid) {
		PS_PageModel page = editionDataSource.getPage(pageGuid);
		// The row is read before it is deleted because its eguid and page number give the file
		// path.
		new File(PS_Application.getPagePath(application, page.eguid, page.page)).delete();
		editionDataSource.deletePage(pageGuid);
		notifyDbListeners();
	}

	/**
	 * Writes the page as a one-page PDF at getPagePath and adds its row.
	 */
	public void savePage(Page page, String pageGuid, String eguid, String pubGuid, int pnum, String name) throws PDFNetException {
		// A page already saved only shows a toast, and nothing is overwritten.
		if (editionDataSource.getPage(pageGuid) != null) {
			Toast.makeText(context, R.string.str_page_already_in_downloads, Toast.LENGTH_SHORT).show();
			return;
		}
		String path = PS_Application.getPagePath(application, eguid, pnum);
		PDFDoc doc = new PDFDoc();
		doc.pagePushBack(page);
		// The file is written before the row is created, so a save that throws PDFNetException
		// adds no row.
		doc.save(path, 0, null);
		doc.close();
		editionDataSource.createPage(pageGuid, eguid, pubGuid, pnum, name);
		Toast.makeText(context, R.string.str_page_added_to_downloads, Toast.LENGTH_SHORT).show();
		notifyDbListeners();
	}
}
