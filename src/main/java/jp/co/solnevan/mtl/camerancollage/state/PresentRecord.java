package jp.co.solnevan.mtl.camerancollage.state;

/**
 * One row of the presents table. seenStamp and seenBg are set separately; neither constructor
 * touches them.
 */
public class PresentRecord {
	private long id;
	private String keyStr;
	private boolean downloaded;
	private boolean complated;
	private boolean seen;
	private int status;
	private String name;
	private String iconUrl;
	private boolean seenStamp;
	private boolean seenBg;

	/**
	 * Defaults are id 0, empty keyStr, all flags false and status 0. name and iconUrl stay null.
	 */
	public PresentRecord() {
		this(0, "", false, false, false, 0);
	}

	/**
	 * Leaves name and iconUrl null and seenStamp and seenBg false, whatever the arguments.
	 */
	public PresentRecord(long id, String keyStr, boolean downloaded, boolean complated, boolean seen, int status) {
		this.id = id;
		this.keyStr = keyStr;
		this.downloaded = downloaded;
		this.complated = complated;
		this.seen = seen;
		this.status = status;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @param id the _id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param keyStr the keyStr to set
	 */
	public void setKeyStr(String keyStr) {
		this.keyStr = keyStr;
	}

	/**
	 * @param downloaded the downloaded to set
	 */
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	/**
	 * @return the keyStr
	 */
	public String getKeyStr() {
		return keyStr;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param complated the complated to set
	 */
	public void setComplated(boolean complated) {
		this.complated = complated;
	}

	/**
	 * @return the downloaded
	 */
	public boolean isDownloaded() {
		return downloaded;
	}

	/**
	 * @param iconUrl the iconUrl to set
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * @param seen the seen to set
	 */
	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	/**
	 * @return the complated
	 */
	public boolean isComplated() {
		return complated;
	}

	/**
	 * @param seen the seenStamp to set
	 */
	public void setSeenStamp(boolean seen) {
		this.seenStamp = seen;
	}

	/**
	 * @return the seen
	 */
	public boolean isSeen() {
		return seen;
	}

	/**
	 * @param seen the seenBg to set
	 */
	public void setSeenBg(boolean seen) {
		this.seenBg = seen;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @return the seenStamp
	 */
	public boolean isSeenStamp() {
		return seenStamp;
	}

	/**
	 * @return the seenBg
	 */
	public boolean isSeenBg() {
		return seenBg;
	}
}
