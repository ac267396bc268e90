/*
 * Loads images into ImageViews through three tiers: an in-memory map of bitmaps keyed by
 * url.hashCode(), files in the app cache directory named CACHEFILE_PREFIX plus that hash, and a
 * download from the URL. getImage serves a map hit at once; on a miss it queues a QueueItem, shows
 * a placeholder and starts a WorkerTask unless one is still running. The worker drains the queue
 * in the background and hands each result to onProgressUpdate, which applies it on the UI thread
 * only if the view's tag equals the URL. getInstance(Context) must run before the no-argument
 * getInstance, and destroy discards the singleton.
 */
package nl.welderia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import nl.welderia.R;

public class ImageDataStore {
	/**
	 * Only getImage with limit set to true uses this, to drop the oldest waiting requests.
	 */
	private static final int MAX_QUEUE_SIZE = 10;
	public static final long PRUNE_INTERVAL = 500000;
	/**
	 * A URL whose hashCode is 12345 is cached as hl_12345; a negative hash gives hl_ followed by a
	 * minus sign.
	 */
	public static final String CACHEFILE_PREFIX = "hl_";

	/**
	 * Keyed by the URL's hash rather than the URL, so URLs with equal hashes share one entry; the
	 * worker writes it from its background thread while getImage reads it.
	 */
	private ConcurrentHashMap<Integer, Bitmap> map = new ConcurrentHashMap<Integer, Bitmap>();
	/**
	 * A plain list, so every change is made under this store's monitor: in the synchronized
	 * methods here and in the worker's synchronized block.
	 */
	private ArrayList<QueueItem> queue = new ArrayList<QueueItem>();
	private boolean isInitialized = false;
	private File cacheDir;
	private WorkerTask task;

	private Context context;

	private static ImageDataStore instance;

	/**
	 * The cache directory is captured once here; the context is kept because the worker decodes
	 * the placeholder icon from its resources.
	 */
	private ImageDataStore(Context context) {
		if(!isInitialized) {
			this.cacheDir = context.getCacheDir();
			this.isInitialized = true;
			setContext(context);
		}
	}

	/**
	 * A null context throws even when an instance exists; once the instance is built, a later
	 * context is ignored and the first caller's context stays.
	 */
	public static ImageDataStore getInstance(Context context) {
		if(context != null) {
			if(instance == null) {
				instance = new ImageDataStore(context);
			}
		} else {
			throw new NullPointerException("Context is NULL");
		}

		return instance;
	}

	public static ImageDataStore getInstance() {
		if(instance == null) {
			throw new IllegalStateException("Image Data Store is not initialized with a context yet! Use getInstance(Context) before this call");
		}
		return instance;
	}

	/**
	 * The worker's cancel flag is set only in onCancelled, which runs after its loop has ended, so
	 * clearing the queue is what stops the loop after the current item; views of dropped requests
	 * keep their placeholders.
	 */
	public synchronized void cancel() {
		if(task != null) {
			task.cancel(true);
		}
		if(queue != null) {
			queue.clear();
		}
	}

	/**
	 * Afterwards map and queue are null, so calling getImage on a retained reference throws
	 * NullPointerException; the next getInstance(Context) builds a fresh store.
	 */
	public synchronized void destroy() {
		if(map != null) {
			map.clear();
		}
		map = null;
		cacheDir = null;
		if(queue != null) {
			queue.clear();
		}
		queue = null;
		instance = null;
	}

	/**
	 * A null url throws from hashCode. On a miss the request gets a 150 by 150 decode target and
	 * the icon placeholder, scaled FIT_CENTER until a loaded bitmap switches the view to FIT_XY.
	 */
	public synchronized void getImage(ImageView imageView, String url) {
		if(map.containsKey(url.hashCode())) {
			imageView.setImageBitmap(map.get(url.hashCode()));
			imageView.clearAnimation();
		} else {
			queue.add(new QueueItem(imageView, url, 150, 150));
			if(task == null || task.isDone) {
				task = new WorkerTask();
				task.execute();
			}
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.icon);
		}
	}

	public synchronized void getImage(ImageView imageView, String url, int placeholderid) {
		if(map.containsKey(url.hashCode())) {
			imageView.setImageBitmap(map.get(url.hashCode()));
			imageView.clearAnimation();
		} else {
			queue.add(new QueueItem(imageView, url, 150, 150));
			if(task == null || task.isDone) {
				task = new WorkerTask();
				task.execute();
			}
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(placeholderid);
		}
	}

	public synchronized void getImage(ImageView imageView, String url, int width,
			int height) {
		
		if(map.containsKey(url.hashCode())) {
			imageView.setImageBitmap(map.get(url.hashCode()));
			imageView.clearAnimation();
		} else {
			queue.add(new QueueItem(imageView, url, width, height));
			if(task == null || task.isDone) {
				task = new WorkerTask();
				task.execute();
			}
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.icon);
		}
	}

	public synchronized void getImage(ImageView imageView, String url, boolean limit) {
		if(limit) {
			// With 12 requests waiting, the three oldest are removed, leaving 9, and a miss then
			// makes 10; views of dropped requests keep their placeholders.
			while(queue.size() >= MAX_QUEUE_SIZE) {
				queue.remove(0); // FIFO list implementation
			}
		}
		getImage(imageView, url);
	}

	/**
	 * Deletes every file in the cache directory, not only those with CACHEFILE_PREFIX. destroy
	 * runs last because it nulls cacheDir, which the deletion loop needs.
	 */
	public synchronized void pruneCache(boolean forceCancel, boolean forceDestroy) {
		if(forceCancel) {
			cancel();
		}

		if(cacheDir != null)  {
			File[] cachedfiles = cacheDir.listFiles();
			for(File file : cachedfiles) {
				if(file.exists()) {
					Log.d("SIMULACRA", "Deleting File: " + file.getName());
					if(!file.delete()) {
						Log.d("SIMULACRA", "File could not be deleted!" + file.getName());
					}
				}
			}
		}

		if(forceDestroy) {
			destroy();
		}
	}

	public void setContext(Context context) { this.context = context; }
	public Context getContext() { return this.context; }

	class WorkerTask extends AsyncTask<Void, QueueItem, Void> {
		/**
		 * Set under the store's lock when the queue is found empty, and again in onPostExecute and
		 * onCancelled; getImage reads it to decide whether a new worker is needed.
		 */
		public boolean isDone = false;
		public boolean cancel = false;

		// The store's queue, map and cache dir as this worker started with them: destroy nulls
		// the store's fields while the worker may still run.
		private final ArrayList<QueueItem> queue = ImageDataStore.this.queue;
		private final ConcurrentHashMap<Integer, Bitmap> map = ImageDataStore.this.map;
		private final File cacheDir = ImageDataStore.this.cacheDir;

		private QueueItem queueItem;

		@Override
		protected Void doInBackground(Void... args) {

			// Reset to null after every item; each later tier runs only while it is still null.
			Bitmap decoded = null;
			while(!cancel) {
				// Taken under the store's lock, which getImage and cancel hold to change the queue.
				// An empty queue marks this worker done under that lock, so a request queued after
				// it starts a new worker.
				synchronized(ImageDataStore.this) {
					if(queue.size() == 0) {
						isDone = true;
						break;
					}
					queueItem = queue.remove(0);
				}
				if(map.containsKey(queueItem.url.hashCode())) {
					//Get the bitmap and paint it because it is already in the images map
					queueItem.bitmap = map.get(queueItem.url.hashCode());
					decoded = queueItem.bitmap;

					publishProgress(queueItem);
				}

				if(decoded == null) {
					// No luck in the image map, maybe it is in the cache
					File[] cachedfiles = cacheDir.listFiles();
					// Every listed file is registered with deleteOnExit, and the scan continues
					// past a match.
					for(File file : cachedfiles) {
						file.deleteOnExit();
						if(file.getName().equals(CACHEFILE_PREFIX+queueItem.url.hashCode())) {
							try {
								//Get the bitmap and paint it because it is already in our cache dir
								BitmapFactory.Options options = new BitmapFactory.Options();
								// The first pass reads only the image bounds and returns no
								// bitmap; the stream is then reopened because that pass consumed
								// it.
								options.inJustDecodeBounds = true;
								FileInputStream in = new FileInputStream(file);
								decoded = BitmapFactory.decodeStream(in, null, options);
								in.close();

								// Calculate inSampleSize
								options.inSampleSize = calculateInSampleSize(options, queueItem.width, queueItem.height);

								// Decode bitmap with inSampleSize set
								options.inJustDecodeBounds = false;
								in = new FileInputStream(file);
								decoded = BitmapFactory.decodeStream(in, null, options);
								in.close();

								if(decoded != null) {
									if(!map.containsKey(queueItem.url.hashCode())) {
										map.put(queueItem.url.hashCode(), decoded);
									}
									queueItem.bitmap = decoded;
									publishProgress(queueItem);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				if(decoded == null) {
					try {
						// No luck either, maybe we can download it from the Internet
						URL link = new URL(queueItem.url);
						// The whole response is read into memory in 512-byte chunks so the same
						// bytes can be written to the cache file and decoded twice.
						InputStream input = link.openStream();

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[512];
						try {
							for(int n; (n = input.read(buffer)) > -1; ) {
								baos.write(buffer, 0, n);
							}
							baos.flush();
						} finally {
							input.close();
						}

						byte[] bitmapData = baos.toByteArray();
						baos.close();

						File file = new File(cacheDir, CACHEFILE_PREFIX+queueItem.url.hashCode());
						file.deleteOnExit();
						// createNewFile returns false when the file already exists, for example a
						// cached file that failed to decode above; the else branch then decodes
						// without writing.
						if(file.createNewFile() && file.canWrite()) {
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(bitmapData);
								fos.flush();
							} finally {
								fos.close();
							}

							// First decode with inJustDecodeBounds=true to check dimensions
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

							// Calculate inSampleSize
							options.inSampleSize = calculateInSampleSize(options, queueItem.width, queueItem.height);

							// Decode bitmap with inSampleSize set
							options.inJustDecodeBounds = false;
							decoded = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

							queueItem.bitmap = decoded;
							if(decoded != null) {
								publishProgress(queueItem);
								map.put(queueItem.url.hashCode(), decoded); 
							} else {
								// On a failed decode the placeholder icon is stored under this
								// hash without publishing, so the view keeps its placeholder and
								// later getImage calls for this URL show the icon at once instead
								// of retrying.
								map.put(queueItem.url.hashCode(), BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)); 
							}
						} else {
							// We couldn't cache it to our file cache so still show the bitmap
							decoded = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
							// The decode above set no inSampleSize, so this bitmap is at full
							// resolution whatever size was requested.
							if(decoded != null) {
								queueItem.bitmap = decoded;
								publishProgress(queueItem);

								// And cache to image store
								map.put(queueItem.url.hashCode(), decoded);
							}
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				decoded = null;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(QueueItem... values) {
			super.onProgressUpdate(values);
			if(values != null && values[0] != null) {
				// A view can be reused for another URL while loading, so the bitmap is applied
				// only if the view's tag still equals this URL; getImage never sets the tag, so an
				// untagged view never receives it.
				if(values[0].url.equals(values[0].imgView.getTag())) {
					if(!cancel) {
						values[0].imgView.setImageBitmap(values[0].bitmap);
						values[0].imgView.setScaleType(ScaleType.FIT_XY);
						values[0].imgView.clearAnimation();
						values[0].imgView.invalidate();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			isDone = true;
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			cancel = true;
			isDone = true;
			super.onCancelled();
		}

		/**
		 * Uses the shorter side only: when width exceeds height it compares height with reqHeight,
		 * otherwise width with reqWidth. A 1200x800 image with a 150x150 target gives
		 * round(800/150) = 5. Rounding can give 0, as for 300x60 with round(60/150), which
		 * BitmapFactory treats like 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				// Calculate ratios of height and width to requested height and width
				if(width > height) {
					inSampleSize = Math.round((float)height / (float)reqHeight);
				} else {
					inSampleSize = Math.round((float)width / (float)reqWidth);
				}
			}

			return inSampleSize;
		}
	}

	/**
	 * One pending request: the target view, the URL and the decode size, plus the bitmap the
	 * worker fills in before publishing it.
	 */
	class QueueItem {
		public ImageView imgView;
		public String url;
		public Bitmap bitmap;
		public int width;
		public int height;

		public QueueItem() { }
		public QueueItem(ImageView img, String url) {
			imgView = img;
			this.url = url;
		}

		public QueueItem(ImageView img, String url, int width, int height) {
			imgView = img;
			this.width = width;
			this.height = height;
			this.url = url;
		}
	}
}
