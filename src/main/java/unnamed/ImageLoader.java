/*
 * Collects image ids queued with addId and turns them into frames in one load call. Cached ids are
 * reused, ids whose slot is -1 load as PNG files by name, and the rest go to BinImageLoader in one
 * batch, by file name when getBasePath is null and from that base path otherwise. After a load the
 * cache holds only the ids that call asked for, and the queue is emptied.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class ImageLoader {

	private Hashtable imageCache;
	private Vector pendingIds;

	public abstract short getSlot(short id);
	public abstract short getFrame(short id);
	public abstract short getGroup(short id);
	public abstract String getBasePath();
	public abstract String getFileName(short id);

	public ImageLoader() {
		imageCache = new Hashtable();
		pendingIds = null;
	}

	/**
	 * Returns the position this id will have in the array load returns; positions restart at 0
	 * after each load, and a repeated id gets its own position.
	 */
	public final short addId(int id) {
		if(pendingIds == null) pendingIds = new Vector();
		short index = (short)pendingIds.size();
		pendingIds.addElement(new Integer(id));
		return index;
	}

	public final ImageFrame[] load() {
		ImageFrame[] result = null;
		try {
			if(pendingIds == null || pendingIds.size() == 0) return null;
			int imgAddCount = 0;

			// Built afresh so that frames not asked for in this call drop out of the cache.
			Hashtable renewImageCache = new Hashtable();
			result = new ImageFrame[pendingIds.size()];
			Image nextImage = null;
			for(int index = 0; index < pendingIds.size(); index++) {
				ImageFrame frameBuff;
				if( (frameBuff = (ImageFrame)imageCache.get(pendingIds.elementAt(index))) != null) {
					renewImageCache.put(pendingIds.elementAt(index), frameBuff);
					result[index] = frameBuff;
				} else { // bu yuklenmedi
					if(getSlot(((Integer)pendingIds.elementAt(index)).shortValue()) == -1) { // slot yok: PNG olarak yukle
						// A repeated id in the same batch finds the PNG loaded earlier in this
						// pass instead of loading it again.
						if( (frameBuff = (ImageFrame)renewImageCache.get(pendingIds.elementAt(index))) == null) { // yukleniyor
							try {
								nextImage = Image.createImage(getFileName(((Integer)pendingIds.elementAt(index)).shortValue()));
								renewImageCache.put(pendingIds.elementAt(index), result[index] = new ImageFrame(nextImage, (short)0, (short)0, (short)nextImage.getWidth(), (short)nextImage.getHeight()) );
							} catch(Exception e) {
								// A failed PNG leaves its entry null while the other ids carry on.
								Log.debug("BinImageWrapper::load (PNG) [" + ((Integer)pendingIds.elementAt(index)).shortValue() + "] "
									+ getFileName(((Integer)pendingIds.elementAt(index)).shortValue())
									+ " - " + e);
							}
						} else { // zaten yuklenmis ama var burada
							result[index] = frameBuff;
						}
					} else { // eski cachete yok ama yeni yukleme sistemine hazirlanmis
						// Slotted ids are only counted here; they are loaded together below.
						imgAddCount++;
					}
				}
			}
			imageCache = renewImageCache;

			if(imgAddCount != 0) {

				int[] slots = new int[imgAddCount];
				int[] frames = new int[imgAddCount];
				int[] groups = new int[imgAddCount];
				int index = 0;
				ImageFrame[] loadedFrames = null;

				if(getBasePath() == null) { // Multibim yapimi
					String[] fileNames = new String[imgAddCount];
					for(int i2 = 0; i2 < result.length; i2++) {
						short slot = getSlot(((Integer)pendingIds.elementAt(i2)).shortValue());
						if(result[i2] == null && slot != -1) { // bunlar multibim olmali
							slots[index] = slot;
							groups[index] = getGroup(((Integer)pendingIds.elementAt(i2)).shortValue());
							frames[index] = getFrame(((Integer)pendingIds.elementAt(i2)).shortValue());
							fileNames[index] = getFileName(((Integer)pendingIds.elementAt(i2)).shortValue());
							index++;
						}
					}
					loadedFrames = BinImageLoader.createMultibinImages(slots, groups, frames, fileNames);
				} else {
					for(int i2 = 0; i2 < result.length; i2++) {
						short slot = getSlot(((Integer)pendingIds.elementAt(i2)).shortValue());
						if(result[i2] == null && slot != -1) {
							slots[index] = getSlot(((Integer)pendingIds.elementAt(i2)).shortValue());
							groups[index] = getGroup(((Integer)pendingIds.elementAt(i2)).shortValue());
							frames[index] = getFrame(((Integer)pendingIds.elementAt(i2)).shortValue());
							index++;
						}
					}
					loadedFrames = BinImageLoader.createMultipalImages(getBasePath(), frames, slots, groups);
				}
				// takenIndex advances only for entries still null with a slot, the same test used
				// to fill slots, groups and frames, so both walks stay in step.
				int takenIndex = 0;
				for(int i2 = 0; i2 < result.length; i2++) {
					if(result[i2] == null) {
						short id = ((Integer)pendingIds.elementAt(i2)).shortValue();
						if(getSlot(id) != -1) { // loadedFrames holds the images in the order their ids were queued
							result[i2] = loadedFrames[takenIndex++];
							imageCache.put(pendingIds.elementAt(i2), result[i2]);
						}
					}
				}
			}

		} catch(Exception e) {
			Log.debug("BinImageWrapper::load = " + e);
			result = null;
		}
		// The queue is emptied even after a failure, so ids must be added again before the next
		// load.
		pendingIds = null;
		return result;
	}

}
