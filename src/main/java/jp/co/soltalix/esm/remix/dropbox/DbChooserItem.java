/*
 * Read-only holder for the screen item that asked the chooser for a selection: an id and three
 * flags, which nothing here assigns.
 */
package jp.co.soltalix.esm.remix.dropbox;

/**
 * Dropbox Chooserで選択を依頼した画面側の項目.
 */
public class DbChooserItem {

	private String id;
	private boolean typeSp;
	private boolean document;
	private boolean timeline;

	public String getId() {
		return id;
	}

	public boolean isTypeSp() {
		return typeSp;
	}

	public boolean isDocument() {
		return document;
	}

	public boolean isTimeline() {
		return timeline;
	}
}
