package unnamed;

import javax.microedition.lcdui.Image;

/** The images of one bank animation, drawn by the frames of the Animation with the same index. */
public final class ImagePack {

	Image[] images;

	ImagePack(final Image[] images) {
		this.images = images;
	}

	/**
	 * images is null afterwards.
	 */
	public void release() {
		images = null;
	}
}
