package jp.co.soltalix.esm.remix.com;

/**
 * ScudletVersion文字列クラス.
 *
 */
public class Version {

	private int _revision;
	private int _subRevision;
	private int _patch;
	private int _subPatch;

	public static Version getInstance(String version) {
		Version instance = new Version();
		// At least four parts are required. "R1.2.3" throws ArrayIndexOutOfBoundsException, and a
		// non-numeric part throws NumberFormatException. Every "R" in the first part is removed,
		// not only a leading one.
		String[] values = version.split("\\.");
		values[0] = values[0].replace("R", "");
		instance.set(
				Integer.parseInt(values[0]),
				Integer.parseInt(values[1]),
				Integer.parseInt(values[2]),
				Integer.parseInt(values[3]));
		return instance;
	}

	public void set(int revision, int subRevision, int patch, int subPatch) {
		_revision = revision;
		_subRevision = subRevision;
		_patch = patch;
		_subPatch = subPatch;
	}

	/**
	 * バージョンを比較する
	 * @param version 比較するバージョン
	 * @return 0:同じ、負の数:自分のほうが古い、正の数:自分のほうが新しい
	 */
	public int compare(Version version) {
		if (check(_revision, version.getRevision()) != 0) {
			return check(_revision, version.getRevision());
		}
		if (check(_subRevision, version.getSubRevision()) != 0) {
			return check(_subRevision, version.getSubRevision());
		}
		if (check(_patch, version.getPatch()) != 0) {
			return check(_patch, version.getPatch());
		}
		if (check(_subPatch, version.getSubPatch()) != 0) {
			return check(_subPatch, version.getSubPatch());
		}
		return 0;
	}

	/** リビジョン取得 */
	public int getRevision() {
		return _revision;
	}
	/** サブリビジョン取得 */
	public int getSubRevision() {
		return _subRevision;
	}

	/** パッチ取得 */
	public int getPatch() {
		return _patch;
	}

	/** サブパッチ取得 */
	public int getSubPatch() {
		return _subPatch;
	}

	/**
	 * バージョン比較
	 * @param version1
	 * @param version2
	 * @return 0:同じ、負の数:version1のほうが古い、正の数:version1のほうが新しい
	 */
	public static int check(int version1, int version2){
		// Returns only -1, 0 or 1, never the difference, so the result cannot overflow.
		if(version1 < version2) {
			return -1;
		}
		if(version1 > version2) {
			return 1;
		}
		return 0;
	}
}
