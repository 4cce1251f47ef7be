/*
 * Downloads a per-width zip of logos to external storage under ShopApp/logos and extracts it into
 * a folder named after the width, reporting progress and outcome through a Listener. The AsyncTask
 * callbacks only forward to the listener, while doInBackground does the work off the main thread.
 * It asks archiveExists whether the zip is already present, and if not fetches it over HTTP,
 * streams it to disk with percent progress, publishes a sentinel value and unzips. A failed or
 * cancelled run deletes the zip so that a later archiveExists does not see it.
 */
package in.co.dradatro.app.network;

import android.os.AsyncTask;
import android.os.Environment;

import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Decompressor;
import in.co.dradatro.app.util.FlurryHelper;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogoArchiveAsyncTask extends AsyncTask<Void, Float, LogoArchiveAsyncTask.DownloadResult>
{
	/**
	 * Names both the zip and the extraction folder: for 120 these are logos/logos_120.zip and
	 * logos/120.
	 */
	private final int width;
	private final Listener listener;

	/**
	 * Published once the copy loop ends and extraction begins; being above 100, it cannot be
	 * mistaken for a download percentage.
	 */
	public static final float PROCESSING_LOGOS_PROCESS_STATE = 101.0f;

	private static final String logTag = LogoArchiveAsyncTask.class.getSimpleName();

	public LogoArchiveAsyncTask(int width, Listener listener)
	{
		this.width = width;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		// The only callback that hands the listener the task itself; like the others, AsyncTask
		// runs it on the main thread.
		listener.onPreExecute(this);
	}

	@Override
	protected void onPostExecute(DownloadResult downloadResult)
	{
		listener.onPostExecute(downloadResult);
	}

	@Override
	protected void onProgressUpdate(Float... values)
	{
		listener.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled(DownloadResult downloadResult)
	{
		// AsyncTask calls this instead of onPostExecute when the task was cancelled, passing
		// whatever doInBackground returned.
		listener.onCancelled(downloadResult);
	}

	@Override
	protected DownloadResult doInBackground(Void... voids)
	{
		// A zip already on disk ends the task as OK before any timing or network work. Any other
		// result, STORAGE_FAILURE included, falls through to a download attempt.
		if (DownloadResult.OK.equals(archiveExists()))
		{
			return DownloadResult.OK;
		}

		// The timed event opened here is closed in the outer finally on every path below, early
		// returns included.
		FlurryHelper.startTimedEvent("logo_download");
		DownloadResult downloadResult = DownloadResult.OK;
		long startTime = System.currentTimeMillis();
		try
		{
			File externalStorageDirectory = Environment.getExternalStorageDirectory();

			File logosPath = new File(externalStorageDirectory, "ShopApp/logos/");
			File logosWidthPath = new File(logosPath, String.valueOf(width));
			File downloadedArchivePath = new File(logosPath, String.format("logos_%s.zip", width));

			DownloadResult exists = archiveExists();

			if (DownloadResult.OK.equals(exists))
			{
				LogUtil.d(logTag, "Archive exist.");
				return DownloadResult.OK;
			} else
			{
				LogUtil.d(logTag, "Archive does not exist. Fetching from server");
				String val = String.format("logos_%s.zip", width);

				HttpGet httpGet = new HttpGet(OkHttpStack.rewrite("https://a.shop.example/v1.6/" + val));

				LogUtil.d("Downloading file from url " + httpGet.getURI());
				// Exceptions from the request itself reach the outer catch and become
				// DOWNLOAD_FAILURE.
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);

				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				int statusCode = httpResponse.getStatusLine().getStatusCode();

				LogUtil.d("Download from " + httpGet.getURI() + " finished with status: " + statusCode);

				try
				{
					long itemLength = httpResponse.getEntity().getContentLength();

					if (200 == statusCode)
					{
						int len, totalLen = 0;
						final int BUFFER_SIZE = 1024;
						byte[] buffer;

						try
						{
							inputStream = new BufferedInputStream(httpResponse.getEntity().getContent(), BUFFER_SIZE);
							fileOutputStream = new FileOutputStream(downloadedArchivePath);
							buffer = new byte[BUFFER_SIZE];
							while ((len = inputStream.read(buffer)) != -1)
							{
								fileOutputStream.write(buffer, 0, len);
								totalLen += len;
								// Percent of the reported content length received so far: after
								// 512 of 2048 bytes this publishes 25.0.
								publishProgress (((totalLen / (float) itemLength)) * 100);

								// Cancellation is checked once per chunk and only stops the copy
								// loop.
								if (isCancelled())
								{
									LogUtil.d(logTag, "Cancelling download");
									break;
								}
							}
							publishProgress (PROCESSING_LOGOS_PROCESS_STATE);
							Decompressor decompressor = new Decompressor(downloadedArchivePath.getAbsolutePath(),
									logosWidthPath.getAbsolutePath());
							decompressor.unzip();
							LogUtil.d(logTag, "File successfully downloaded and extracted");
						} catch (Exception e)
						{
							// Any read, write or extraction error ends up here and marks the
							// result failed, which the deletion step below acts on.
							LogUtil.d(logTag, "Http request or unzip failed. May have been aborted", e);
							downloadResult = DownloadResult.DOWNLOAD_FAILURE;
						} finally
						{
							LogUtil.d(logTag, "Closing all streams");
							try
							{
								if (NullChecker.isNotNull(fileOutputStream))
								{
									fileOutputStream.flush();
									fileOutputStream.close();
								}
								if (NullChecker.isNotNull(inputStream))
								{
									inputStream.close();
								}
							} catch (Exception e)
							{
								LogUtil.d(logTag, "Failed to close streams");
							}
						}

						// A cancelled or failed download leaves a partial zip. Deleting it stops
						// archiveExists from reporting OK for it on the next run.
						if (isCancelled() || DownloadResult.DOWNLOAD_FAILURE.equals(downloadResult))
						{
							LogUtil.d(logTag, "Deleting downloadedArchivePath "+downloadedArchivePath.getAbsolutePath()+" since the task was cancelled or failed");
							downloadedArchivePath.delete();
							downloadResult = DownloadResult.DOWNLOAD_FAILURE;
						}
						// The result stays OK unless the task was cancelled or the inner block
						// threw an exception.
						return downloadResult;
					} else
					{
						LogUtil.d(logTag, "Attachment was not downloaded correctly. Failed with status code " + statusCode);
						// A non-200 response writes nothing to disk.
						return DownloadResult.DOWNLOAD_FAILURE;
					}
				} finally
				{
					LogUtil.d("Closing all streams");
					try
					{
						if (NullChecker.isNotNull(fileOutputStream))
						{
							fileOutputStream.flush();
							fileOutputStream.close();
						}
						if (NullChecker.isNotNull(inputStream))
						{
							inputStream.close();
						}
					} catch (Exception e)
					{
						LogUtil.d("Failed to close streams");
					}
				}
			}
		} catch (Exception e)
		{
			LogUtil.e(logTag, "Failed to download file", e);
			downloadResult = DownloadResult.DOWNLOAD_FAILURE;
		} finally
		{
			// Whole seconds by integer division, so 1999 ms logs as 1.
			LogUtil.d(logTag, "Download completed in " + (System.currentTimeMillis() - startTime) / 1000 + " sec");
			FlurryHelper.endTimedEvent("logo_download");
		}

		return downloadResult;
	}

	/**
	 * Static and not tied to one width: deletes the entries directly inside the logos folder, then
	 * the folder via CommonUtil.deleteDirectory. Does nothing when the folder is absent.
	 */
	public static void clearArchive()
	{
		File dCardDir = Environment.getExternalStorageDirectory();
		if (NullChecker.isNull(dCardDir)) {
			LogUtil.w(logTag, "External storage unavailable");
		} else {
			File logosPath = new File(dCardDir, "ShopApp/logos/");
			if (logosPath.exists()) {
				if (NullChecker.isNotNull(logosPath.listFiles())) {
					for (File f : logosPath.listFiles())
						f.delete();
				}
				boolean succ = CommonUtil.deleteDirectory(logosPath);
				LogUtil.d(logTag, "Archive deleted " + succ);
			}
		}
	}

	/**
	 * Reports OK only when the zip is a regular file; it checks the zip, not the extracted logos.
	 * As a side effect it creates the width folder, returning STORAGE_FAILURE when external
	 * storage is missing or that folder cannot be made.
	 */
	public DownloadResult archiveExists()
	{
		DownloadResult downloadResult = DownloadResult.NON_EXISTENT;
		File externalStorageDirectory = Environment.getExternalStorageDirectory();

		if (NullChecker.isNull(externalStorageDirectory))
		{
			LogUtil.w(logTag, "External storage unavailable");
			downloadResult = DownloadResult.STORAGE_FAILURE;
		} else
		{
			File logosPath = new File(externalStorageDirectory, "ShopApp/logos/");
			File logosWidthPath = new File(logosPath, String.valueOf(width));
			// mkdirs runs only when the folder is missing, so an existing folder counts as
			// success.
			if (!logosWidthPath.exists() && !logosWidthPath.mkdirs())
			{
				LogUtil.w(logTag, "Could not create logo width directory on external storage at " + logosWidthPath.getAbsolutePath());
				downloadResult = DownloadResult.STORAGE_FAILURE;
			} else
			{
				File downloadedArchivePath = new File(logosPath, String.format("logos_%s.zip", width));

				if (downloadedArchivePath.exists() && downloadedArchivePath.isFile())
				{
					LogUtil.d(logTag, "File " + downloadedArchivePath.getAbsolutePath() + " already exists");
					downloadResult = DownloadResult.OK;
				} else
				{
					downloadResult = DownloadResult.NON_EXISTENT;
				}

			}

		}
		return downloadResult;

	}

	public static enum DownloadResult
	{OK, STORAGE_FAILURE, DOWNLOAD_FAILURE, NON_EXISTENT}

	public static interface Listener{

		void onPreExecute(LogoArchiveAsyncTask logoArchiveAsyncTask);

		void onPostExecute(DownloadResult downloadResult);

		void onProgressUpdate(Float... values);

		void onCancelled(DownloadResult downloadResult);
	}
}
